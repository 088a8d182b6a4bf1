/*
 * Exposes the repository's conversation state to the UI and turns user actions into repository
 * calls launched in viewModelScope, so they are cancelled when the ViewModel is cleared. Refresh,
 * opening a direct chat and creating a group report failures as toast messages; the pin, mute,
 * read and remove actions have no error handling.
 */
package cn.belmedex.mtclab.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.belmedex.mtclab.chat.ChatRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class ChatListViewModel @Inject constructor(
    val repo: ChatRepository
) : ViewModel() {
    val state: StateFlow<ChatRepository.State> = repo.state
    /**
     * With collectors attached, tryEmit buffers up to 4 pending messages; beyond that it returns
     * false and the message is dropped.
     */
    val toast = MutableSharedFlow<String>(extraBufferCapacity = 4)

    init { repo.start() }

    fun refresh() = viewModelScope.launch {
        runCatching { repo.bootstrap() }
            .onFailure { toast.tryEmit("刷新失败，请检查网络") }
    }

    fun pin(conv: Int, pinned: Boolean) = viewModelScope.launch { repo.setPinned(conv, pinned) }
    fun mute(conv: Int, muted: Boolean) = viewModelScope.launch { repo.setMuted(conv, muted) }
    fun markRead(conv: Int) = viewModelScope.launch { repo.markRead(conv) }
    fun remove(conv: Int) = viewModelScope.launch { repo.removeConv(conv) }

    /**
     * onOpened receives the conversation id and runs only when openDirect returns without
     * throwing.
     */
    fun openDirect(userId: Int, onOpened: (Int) -> Unit) = viewModelScope.launch {
        val id = runCatching { repo.openDirect(userId) }.getOrNull()
        if (id != null) onOpened(id) else toast.tryEmit("打开聊天失败，请重试")
    }

    fun createGroup(title: String, members: List<Int>, onOpened: (Int) -> Unit) = viewModelScope.launch {
        // 调用抛出的异常与仓库返回的失败结果合并处理
        runCatching { repo.createGroup(title, members) }
            .getOrElse { Result.failure(it) }
            .onSuccess(onOpened)
            .onFailure { toast.tryEmit(it.message ?: "创建群聊失败") }
    }
}
