/*
 * Drives the literature chat by keeping all conversations in one state flow, sending each prompt
 * with earlier message texts to the repository and appending the reply. Messages are added to a
 * conversation's mutable list in place, so the following state copy is what notifies observers.
 * sendMessage refuses to start while a request is pending, and deleting the last conversation
 * leaves a fresh one.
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
class LiteratureAssistantViewModel @Inject constructor(
    private val mainRepository: MainRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(LitUiState())
    val uiState: StateFlow<LitUiState> = _uiState.asStateFlow()

    /**
     * Selects the first conversation, because the initial state holds no matching id.
     */
    init {
        _uiState.value = _uiState.value.copy(
            currentConversationId = _uiState.value.conversations.first().id
        )
    }

    fun sendMessage(content: String) {
        // Rejects blank input and any send while a reply is still pending.
        if (content.isBlank() || _uiState.value.isSending) return

        val conv = _uiState.value.currentConversation ?: return
        conv.messages.add(LitMessage(content = content, isUser = true))
        _uiState.value = _uiState.value.copy(isSending = true, error = null)

        // Excludes the prompt just added, which goes as content; messages [q1, a1, q2] give
        // history [q1, a1], texts only, without who said them.
        val history = conv.messages.dropLast(1).map { it.content }

        // The reply is appended to the captured conv, even if another conversation was selected
        // meanwhile.
        viewModelScope.launch {
            when (val result = mainRepository.literatureChat(content, history)) {
                is Resource.Success -> {
                    val data = result.data!!
                    val sources = data.sources?.map { it.title } ?: emptyList()
                    conv.messages.add(LitMessage(
                        content = data.response,
                        isUser = false,
                        sources = sources
                    ))
                    // Auto-title
                    val newConversations = _uiState.value.conversations.map { c ->
                        if (c.id == conv.id && c.title == "新对话" && conv.messages.size >= 2) {
                            // Titles only a default-titled thread, from the prompt whose reply
                            // first succeeds; a 25-character prompt becomes its first 20
                            // characters plus "...".
                            c.copy(title = content.take(20) + if (content.length > 20) "..." else "")
                        } else c
                    }
                    // Trigger re-render
                    _uiState.value = _uiState.value.copy(
                        conversations = newConversations,
                        isSending = false
                    )
                }
                is Resource.Error -> {
                    // This failure notice stays in the thread, so later requests send it as
                    // history.
                    conv.messages.add(LitMessage(
                        content = "请求失败：${result.message}",
                        isUser = false
                    ))
                    _uiState.value = _uiState.value.copy(isSending = false, error = result.message)
                }
                is Resource.Loading -> {}
            }
        }
    }

    fun newConversation() {
        val conv = LitConversation()
        _uiState.value = _uiState.value.copy(
            conversations = _uiState.value.conversations + conv,
            currentConversationId = conv.id,
            error = null
        )
    }

    /**
     * The id is not checked; an unknown id makes currentConversation null and sendMessage do
     * nothing.
     */
    fun switchConversation(id: String) {
        _uiState.value = _uiState.value.copy(currentConversationId = id, error = null)
    }

    /**
     * Selection moves to the first remaining conversation only when the deleted one was selected.
     */
    fun deleteConversation(id: String) {
        val remaining = _uiState.value.conversations.filter { it.id != id }
        val list = remaining.ifEmpty { listOf(LitConversation()) }
        _uiState.value = _uiState.value.copy(
            conversations = list,
            currentConversationId = if (_uiState.value.currentConversationId == id)
                list.first().id else _uiState.value.currentConversationId
        )
    }
}
