/*
 * One chat thread whose message list is mutable, so messages get appended in place.
 */
package cn.belmedex.mtclab.ui.viewmodel

import java.util.UUID

data class LitConversation(
    val id: String = UUID.randomUUID().toString(),
    val title: String = "新对话",
    val messages: MutableList<LitMessage> = mutableListOf(),
    val createdAt: Long = System.currentTimeMillis()
)
