/*
 * Immutable screen state for the literature chat, with the selected conversation resolved by id.
 */
package cn.belmedex.mtclab.ui.viewmodel

data class LitUiState(
    val conversations: List<LitConversation> = listOf(LitConversation()),
    val currentConversationId: String = "",
    val isSending: Boolean = false,
    val error: String? = null
) {
    /**
     * Searched on every read; null when no conversation has the current id.
     */
    val currentConversation: LitConversation?
        get() = conversations.find { it.id == currentConversationId }
    val currentMessages: List<LitMessage>
        get() = currentConversation?.messages ?: emptyList()
}
