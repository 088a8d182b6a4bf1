package cn.belmedex.mtclab.ui.viewmodel

import java.util.UUID

/**
 * One AI-assistant conversation. messages is mutable and copy() shares it, so every copy sees
 * appended messages.
 */
data class Conversation(
    val id: String = UUID.randomUUID().toString(),
    val title: String = "新对话",
    val messages: MutableList<ChatMessage> = mutableListOf(),
    val createdAt: Long = System.currentTimeMillis()
)
