/*
 * Narrows a shared chat repository to one conversation, whose id comes from the saved "conv"
 * entry. Repository-wide maps of messages and has-more flags are filtered to that conversation and
 * kept hot in viewModelScope, while state, progress and transcripts pass straight through. On
 * creation it starts the repository, relays send errors to the toast flow, loads the first page
 * and only then marks the conversation read. Most actions launch a repository call and turn a
 * returned error string into a toast; a successful recall instead emits the recalled text on
 * refill.
 */
package cn.belmedex.mtclab.ui.viewmodel

import android.net.Uri
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.belmedex.mtclab.chat.ChatMsg
import cn.belmedex.mtclab.chat.ChatRepository
import cn.belmedex.mtclab.chat.SendProgress
import cn.belmedex.mtclab.chat.Transcript
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * 单个聊天的 viewModel，转发 [ChatRepository] 的接口。
 * 会话号从 [SavedStateHandle] 的 "conv" 读取。
 */
@HiltViewModel
class ChatViewModel @Inject constructor(
    val repo: ChatRepository,
    savedStateHandle: SavedStateHandle,
) : ViewModel() {

    /**
     * Falls back to 0 when the "conv" entry is missing.
     */
    val conv: Int = savedStateHandle["conv"] ?: 0

    /** 本会话「正在加载更早消息」标志。 */
    @Volatile var loadingOlder: Boolean = false
        /**
         * Only loadOlder changes this: it is raised before the load is launched and lowered after
         * the load ends, so a second call made meanwhile returns early.
         */
        private set

    val state: StateFlow<ChatRepository.State> = repo.state

    // 本会话的消息流。
    val messages: StateFlow<List<ChatMsg>> =
        repo.messages.map { it[conv] ?: emptyList() }
            .stateIn(viewModelScope, SharingStarted.Eagerly, repo.messages.value[conv] ?: emptyList())

    /** 是否还有更早的消息。 */
    val hasMore: StateFlow<Boolean> =
        repo.hasMore.map { it[conv] ?: false }
            .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /** 本会话瞬态提示（加载/发送/撤回失败等）。 */
    private val _toast = MutableSharedFlow<String>(extraBufferCapacity = 4)
    /**
     * Without replay, toasts emitted while nothing collects are dropped, and once four are
     * buffered for a slow collector, tryEmit returns false and the message is lost.
     */
    val toast: SharedFlow<String> = _toast

    init {
        repo.start()
        // 把仓库的发送失败提示冒泡给 UI。
        viewModelScope.launch {
            repo.sendErrors.collect { _toast.tryEmit(it) }
        }
        viewModelScope.launch {
            // An exception is treated like a false result, so the same retry toast appears, and
            // markRead runs after either outcome.
            val ok = try { repo.loadMessages(conv, false) } catch (_: Throwable) { false }
            if (!ok) _toast.tryEmit("消息加载失败，下拉重试")
            repo.markRead(conv)
        }
    }

    /** 发送进度（消息 id → SendProgress）。 */
    val progress: StateFlow<Map<Int, SendProgress>> = repo.progress

    /** 转写结果（消息 id → Transcript）。 */
    val transcripts: StateFlow<Map<Int, Transcript>> = repo.transcripts

    /** 加载更早的消息；正在加载或没有更多时忽略。 */
    fun loadOlder() {
        if (loadingOlder || hasMore.value != true) return
        loadingOlder = true
        viewModelScope.launch {
            // Swallowing the exception guarantees the flag is reset, so later loads are not
            // blocked.
            try { repo.loadMessages(conv, true) } catch (_: Throwable) {}
            loadingOlder = false
        }
    }

    /** 把本会话标为已读。 */
    fun markRead(): Job = viewModelScope.launch { repo.markRead(conv) }

    fun sendText(text: String, replyTo: Int?, mentions: List<Any> = emptyList()): Job = viewModelScope.launch {
        repo.sendText(conv, text, replyTo, mentions)?.let { _toast.tryEmit(it) }
    }
    fun sendFile(uri: Uri, asImage: Boolean): Job = viewModelScope.launch {
        repo.sendFile(conv, uri, asImage)?.let { _toast.tryEmit(it) }
    }
    fun sendMedia(uris: List<Uri>, original: Boolean) = repo.sendMedia(conv, uris, original)
    fun sendVoice(file: File, seconds: Double): Job = viewModelScope.launch { repo.sendVoice(conv, file, seconds)?.let { _toast.tryEmit(it) } }
    fun resend(m: ChatMsg): Job = viewModelScope.launch { repo.resend(m)?.let { _toast.tryEmit(it) } }
    fun recall(m: ChatMsg): Job = viewModelScope.launch {
        // A failure's missing message falls back to the generic recall-failed text.
        repo.recall(m)
            .onFailure { _toast.tryEmit(it.message ?: "撤回失败") }
            // 撤回成功且原文非空时，回填到输入框。
            .onSuccess { text -> if (text.isNotEmpty()) refill.tryEmit(text) }
    }
    /** 撤回成功后回填原文到输入框的信号，UI 监听并填入输入框。 */
    val refill = MutableSharedFlow<String>(extraBufferCapacity = 1)
    fun transcribe(m: ChatMsg) = repo.transcribe(m)
    fun hideTranscript(id: Int) = repo.hideTranscript(id)
    /** 删除单条。 */
    fun delete(m: ChatMsg): Job = viewModelScope.launch { repo.deleteMessage(m) }
    /** 批量删除多条。 */
    fun deleteMany(ms: List<ChatMsg>): Job = viewModelScope.launch { repo.deleteMessages(ms) }
    /** 把消息 ids 转发到多个会话；merge 为合并转发，成功后调用 onDone。 */
    fun forward(ids: List<Int>, convs: List<Int>, merge: Boolean = false, onDone: () -> Unit = {}): Job {
        return viewModelScope.launch {
            val error = repo.forward(ids, convs, merge)
            // A null error means success, so the toast shows the forwarded notice and onDone runs;
            // on error onDone is skipped.
            _toast.tryEmit(error ?: "已转发")
            if (error == null) onDone()
        }
    }
    /** 清空本会话记录。 */
    fun clearHistory(): Job = viewModelScope.launch { repo.clearHistory(conv) }
    fun typing() = repo.typing(conv)
}
