/*
 * One chat entry; isUser separates user text from replies, which may list source titles.
 */
package cn.belmedex.mtclab.ui.viewmodel

import java.util.UUID

data class LitMessage(
    val id: String = UUID.randomUUID().toString(),
    val content: String,
    val isUser: Boolean,
    val sources: List<String> = emptyList(),
    val timestamp: Long = System.currentTimeMillis()
)
