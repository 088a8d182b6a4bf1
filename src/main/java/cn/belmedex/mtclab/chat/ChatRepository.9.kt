package cn.belmedex.mtclab.chat

import cn.belmedex.mtclab.data.repository.DataStoreRepository
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

// This file shows one part of the ChatRepository class: loading messages, token setup,
// notification replies and read or mute handling, plus draft storage.
// Members used here but declared in other parts of the class:
//   val api: ChatApi
//   val draftPrefs: SharedPreferences
//   suspend fun bootstrap()
//   suspend fun loadMessages(conv: Int, older: Boolean): Boolean
//   suspend fun markRead(conv: Int)
//   suspend fun sendText(conv: Int, text: String, replyTo: Int? = null, mentions: List<Int>? = null): String?
//   suspend fun groupUpdate(conv: Int, title: String? = null, add: List<Int> = emptyList()): String?
//   class State
@Singleton
class ChatRepository @Inject constructor(
    private val dataStore: DataStoreRepository,
    private val notifier: ChatNotifier,
) {
    private val _state = MutableStateFlow(State())

    private val _messages = MutableStateFlow<Map<Int, List<ChatMsg>>>(emptyMap())

    /** 每个会话是否还有更早的消息可拉。 */
    private val _more = MutableStateFlow<Map<Int, Boolean>>(emptyMap())

    @Volatile private var token: String? = null

    /** 确保会话中已加载到指定消息：未加载过先拉首屏，否则向前翻页，翻页次数有上限。 */
    suspend fun ensureLoaded(conv: Int, id: Int): Boolean {
        var pages = 0
        while (true) {
            // Checked before every load, so an already-loaded message returns without a request.
            if (_messages.value[conv]?.any { it.id == id } == true) return true
            if (_messages.value[conv] == null) {
                if (!loadMessages(conv, older = false)) return false
            } else {
                // Post-increment allows at most 30 older-page loads; stops early once the
                // conversation reports no more history.
                if (pages++ >= 30 || _more.value[conv] == false) return false
                if (!loadMessages(conv, older = true)) return false
            }
        }
    }

    /**
     * An empty cached token is re-read as well.
     */
    suspend fun ensureToken() { if (token.isNullOrEmpty()) token = dataStore.token.first() }

    /** 通知栏 Direct Reply：确保 token 与会话已就绪后发送回复；
     *  发送成功时清零该会话未读并上报已读。
     *  返回回复是否已送达。 */
    suspend fun replyFromNotification(conv: Int, text: String): Boolean {
        ensureToken()
        // me == 0 means bootstrap hasn't run; its failure is ignored and the send is still tried.
        if (_state.value.me == 0) runCatching { bootstrap() }
        // A non-null result from sendText means the send failed, so unread and read state stay
        // untouched.
        sendText(conv, text)?.let { return false }
        _state.value.convs[conv]?.let { c ->
            _state.update {
                it.copy(convs = it.convs + (conv to c.copy(unread = 0, mentioned = false)))
            }
        }
        // A failed read report doesn't change the result, since the reply was already delivered.
        runCatching { api.read(mapOf("conv" to conv)) }
        return true
    }

    /** 通知栏"标为已读"按钮：标记已读并撤掉该会话的通知。 */
    suspend fun markReadFromNotification(conv: Int) {
        ensureToken()
        notifier.cancel(conv)
        // Known conversations go through markRead; unknown ones are only reported to the server.
        if (_state.value.convs[conv] != null) markRead(conv)
        else runCatching { api.read(mapOf("conv" to conv)) }
    }

    /** 会话静音：先更新本地状态，再同步到服务端（flags），同步失败忽略。 */
    suspend fun setMuted(conv: Int, muted: Boolean) {
        _state.update { s ->
            s.copy(muted = if (muted) s.muted + conv else s.muted - conv)
        }
        // 即时撤掉该会话已送达的通知。
        if (muted) notifier.cancel(conv)
        runCatching { api.flags(mapOf("conv" to conv, "muted" to muted)) }
    }

    /** 每个会话的本地草稿（由 draftPrefs 持久化，重启不丢）。 */
    private val _drafts = MutableStateFlow<Map<Int, String>>(emptyMap())
    val drafts: StateFlow<Map<Int, String>> = _drafts.asStateFlow()

    fun setDraft(conv: Int, text: String) {
        // Whitespace-only text removes the draft instead of storing it.
        val v = text.ifBlank { null }
        if (_drafts.value[conv] == v) return
        _drafts.update { cur -> if (v == null) cur - conv else cur + (conv to v) }
        // Keys are the conversation id as a string.
        draftPrefs.edit().apply { if (v == null) remove(conv.toString()) else putString(conv.toString(), v) }.apply()
    }

    /** 合并会话：已有本地会话时保留其未读数，新数据缺少最新消息时沿用本地的。 */
    private fun putConv(c: ChatConv?) {
        if (c != null) _state.update { it.copy(convs = it.convs + (c.id to (
            it.convs[c.id]?.let { o -> c.copy(unread = o.unread,
                last = c.last ?: o.last) } ?: c))) }
    }
}
