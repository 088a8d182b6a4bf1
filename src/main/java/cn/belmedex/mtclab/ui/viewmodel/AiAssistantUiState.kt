/*
 * Immutable snapshot of the assistant screen; the current conversation and its messages are looked
 * up by id, giving null and an empty list when nothing matches.
 */
package cn.belmedex.mtclab.ui.viewmodel

data class AiAssistantUiState(
    val conversations: List<Conversation> = listOf(Conversation()),
    val currentConversationId: String = "",
    val isSending: Boolean = false,
    val error: String? = null
) {
    val currentConversation: Conversation? get() = conversations.find { it.id == currentConversationId }
    val currentMessages: List<ChatMessage> get() = currentConversation?.messages ?: emptyList()
}
