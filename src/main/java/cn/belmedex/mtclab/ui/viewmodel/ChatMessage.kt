package cn.belmedex.mtclab.ui.viewmodel

import cn.belmedex.mtclab.data.api.AiSource
import java.util.UUID

/**
 * One AI-assistant message. sources lists the articles the answer drew on; user messages and
 * failure replies leave it empty.
 */
data class ChatMessage(
    val id: String = UUID.randomUUID().toString(),
    val content: String,
    val isUser: Boolean,
    val sources: List<AiSource> = emptyList(),
    val timestamp: Long = System.currentTimeMillis()
)
