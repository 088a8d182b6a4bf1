/*
 * Runs the AI chat screen from a single StateFlow of AiAssistantUiState that the UI observes.
 * Sending appends the user's message to the selected conversation in place, marks the state busy,
 * and fetches a reply from the repository in a viewModelScope coroutine, appending it or an error
 * message. Every change is published by copying a new state value into the flow.
 */
package cn.belmedex.mtclab.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.belmedex.mtclab.data.repository.MainRepository
import cn.belmedex.mtclab.util.Resource
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class AiAssistantViewModel @Inject constructor(
    private val mainRepository: MainRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(AiAssistantUiState())
    val uiState: StateFlow<AiAssistantUiState> = _uiState.asStateFlow()

    init {
        // The default state holds exactly one conversation, so first() finds it and makes it the
        // selected one.
        val initial = _uiState.value.conversations.first()
        _uiState.value = _uiState.value.copy(currentConversationId = initial.id)
    }

    fun sendMessage(content: String) {
        // Blank input is ignored, and so is any send while a reply is pending, so a second request
        // is not started meanwhile.
        if (content.isBlank() || _uiState.value.isSending) return

        val conversation = _uiState.value.currentConversation ?: return
        val userMsg = ChatMessage(content = content, isUser = true)
        conversation.messages.add(userMsg)

        _uiState.value = _uiState.value.copy(
            isSending = true,
            error = null
        )

        // History is every earlier message text without the one just added, which goes separately
        // as the prompt; with messages [A, B, new] history is [A, B].
        val history = conversation.messages.dropLast(1).map { it.content }

        viewModelScope.launch {
            // The conversation was captured before launching, so the reply lands where it was sent
            // even if the user switches away meanwhile.
            when (val result = mainRepository.aiChat(content, history)) {
                is Resource.Success -> {
                    val data = result.data!!
                    val aiMsg = ChatMessage(
                        content = data.response,
                        isUser = false,
                        sources = data.sources ?: emptyList()
                    )
                    conversation.messages.add(aiMsg)

                    // Update conversation title from first user message if new
                    val updatedConversations = _uiState.value.conversations.map {
                        // Only a conversation still bearing the default title is renamed after the
                        // sent text: a 25-character message gives its first 20 characters plus
                        // "...", a 12-character one is used whole.
                        if (it.id == conversation.id && it.title == "新对话" && conversation.messages.size >= 2) {
                            it.copy(title = content.take(20) + if (content.length > 20) "..." else "")
                        } else it
                    }

                    _uiState.value = _uiState.value.copy(
                        conversations = updatedConversations,
                        isSending = false
                    )
                }
                is Resource.Error -> {
                    // The failure appears in the chat as an assistant message and is also kept in
                    // error.
                    val errMsg = ChatMessage(
                        content = "抱歉，请求失败：${result.message}",
                        isUser = false
                    )
                    conversation.messages.add(errMsg)
                    _uiState.value = _uiState.value.copy(
                        isSending = false,
                        error = result.message
                    )
                }
                is Resource.Loading -> {}
            }
        }
    }

    fun newConversation() {
        val conversation = Conversation()
        _uiState.value = _uiState.value.copy(
            conversations = _uiState.value.conversations + conversation,
            currentConversationId = conversation.id,
            error = null
        )
    }

    /**
     * The id is not checked; an unknown id leaves currentConversation null, and sendMessage then
     * returns early.
     */
    fun switchConversation(conversationId: String) {
        _uiState.value = _uiState.value.copy(
            currentConversationId = conversationId,
            error = null
        )
    }

    fun deleteConversation(conversationId: String) {
        val filtered = _uiState.value.conversations.filter { it.id != conversationId }
        // The list is never left empty, since deleting the last conversation replaces it with a
        // fresh one.
        val newConversations = if (filtered.isEmpty()) listOf(Conversation()) else filtered
        _uiState.value = _uiState.value.copy(
            conversations = newConversations,
            currentConversationId = if (_uiState.value.currentConversationId == conversationId) {
                newConversations.first().id
            } else _uiState.value.currentConversationId
        )
    }

    fun clearError() {
        _uiState.value = _uiState.value.copy(error = null)
    }
}
