package cn.belmedex.mtclab.chat

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

@Singleton
class ChatRepository @Inject constructor(
    private val api: ChatApi,
    private val notifier: ChatNotifier,
) {
    private val _state = MutableStateFlow(State())

    val state: StateFlow<State> = _state

    private val _messages = MutableStateFlow<Map<Int, List<ChatMsg>>>(emptyMap())

    /**
     * Returns null on success, otherwise a message to show: the server's error, a fixed fallback,
     * or a network message when the call throws.
     */
    suspend fun groupUpdate(conv: Int, title: String?, add: List<Int>): String? =
        try {
            val body = buildMap<String, Any> {
                put("conv", conv)
                // A null or blank title is left out, so the request never clears the title.
                if (!title.isNullOrBlank()) put("title", title)
                if (add.isNotEmpty()) put("add", add)
            }
            val r = api.groupUpdate(body).body()
            if (r?.ok == true) {
                putConv(r.conv)
                null
            } else r?.error ?: "操作失败"
        } catch (e: Exception) {
            "网络错误"
        }

    suspend fun groupRemove(conv: Int, users: List<Int>): String? =
        try {
            val r = api.groupRemove(mapOf("conv" to conv, "users" to users)).body()
            if (r?.ok == true) {
                putConv(r.conv)
                null
            } else r?.error ?: "操作失败"
        } catch (e: Exception) {
            "网络错误"
        }

    suspend fun leaveGroup(conv: Int): String? =
        try {
            val r = api.groupLeave(mapOf("conv" to conv)).body()
            if (r?.ok == true) {
                notifier.cancel(conv)
                setDraft(conv, "")
                // Leaving also drops the mute entry, unlike removeConv, which keeps it.
                _state.update { it.copy(convs = it.convs - conv, muted = it.muted - conv) }
                _messages.update { it - conv }
                null
            } else r?.error ?: "退出失败"
        } catch (e: Exception) {
            "网络错误"
        }

    /**
     * The server call is best-effort; local state changes even when it fails.
     */
    suspend fun setPinned(conv: Int, pinned: Boolean) {
        try {
            api.flags(mapOf("conv" to conv, "pinned" to pinned))
        } catch (e: Throwable) {
            // best-effort
        }
        _state.update { s ->
            val c = s.convs[conv] ?: return@update s
            s.copy(convs = s.convs + (conv to c.copy(pinned = pinned)))
        }
    }

    suspend fun removeConv(conv: Int) {
        try {
            api.clear(mapOf("conv" to conv, "remove" to true))
        } catch (e: Throwable) {
            // best-effort
        }
        notifier.cancel(conv)
        _state.update { s -> s.copy(convs = s.convs - conv) }
        _messages.update { it - conv }
    }

    suspend fun clearHistory(conv: Int) {
        try {
            api.clear(mapOf("conv" to conv))
        } catch (e: Throwable) {
            // best-effort
        }
        // Keeps the key with an empty list rather than removing it, so the conversation stays
        // known.
        _messages.update { it + (conv to emptyList()) }
        _state.update { s ->
            val c = s.convs[conv] ?: return@update s
            s.copy(convs = s.convs + (conv to c.copy(unread = 0, preview = null)))
        }
    }
}
