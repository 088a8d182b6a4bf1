package cn.belmedex.mtclab.chat

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

@Singleton
class ChatRepository @Inject constructor(
    val api: ChatApi,
    private val scope: CoroutineScope
) {
    data class State(
        val ready: Boolean = false,
        val me: Int = 0,
        val users: Map<Int, ChatUser> = emptyMap(),
        val convs: Map<Int, ChatConv> = emptyMap(),
        val receipts: Map<Int, Map<Int, Int>> = emptyMap(),
        val typing: Map<Int, List<Int>> = emptyMap(),
        val online: Set<Int> = emptySet(),
        val error: String? = null,
        val recallSeconds: Int = 120,
        val maxFile: Long = 100L * 1024 * 1024, // 单文件上限（字节）
        // 免打扰的会话（不计入未读汇总）
        val muted: Set<Int> = emptySet(),
        val offline: Boolean = false,
        val invisible: Boolean = false
    ) {
        fun title(c: ChatConv): String = when (c.kind) {
            "group" -> (c.title?.ifBlank { null } ?: "群聊") + "(${c.members.size})"
            else -> users[c.peer]?.name ?: "未知用户"
        }
        fun name(uid: Int?): String = when (uid) {
            null -> ""
            me -> "我"
            else -> users[uid]?.name ?: "成员$uid"
        }
        /**
         * Pinned conversations come first, then by last, highest first.
         */
        fun sortedConvs() = convs.values.sortedWith(compareByDescending<ChatConv> { it.pinned }.thenByDescending { it.last })
        /**
         * Muted conversations are left out of the unread total.
         */
        val totalUnread get() = convs.values.filter { it.id !in muted }.sumOf { it.unread }
    }

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state

    private val _transcripts = MutableStateFlow<Map<Int, Transcript>>(emptyMap())

    private var lastTyping = 0L

    // 语音转文字：同一条消息正在转写（state == 0）时不重复请求
    fun transcribe(m: ChatMsg) {
        if (m.id <= 0) return
        // State 0 means a request for this message is still in flight.
        if (_transcripts.value[m.id]?.state == 0) return
        _transcripts.update { it + (m.id to Transcript(0)) }
        scope.launch {
            val r = runCatching { api.transcribe(mapOf("id" to m.id)) }.getOrNull()
            val body = r?.body()
            // A null response means the call threw. HTTP 503 gets its own message, and other
            // failures use the server's error text.
            val t = if (body != null && body.ok) Transcript(1, body.text ?: "")
                else if (r != null && r.code() == 503) Transcript(2, "转文字服务暂时不可用")
                else Transcript(2, body?.error ?: "转文字失败")
            _transcripts.update { it + (m.id to t) }
        }
    }

    fun hideTranscript(id: Int) {
        _transcripts.update { it - id }
    }

    // 输入状态通知，3 秒内最多发送一次
    fun typing(conv: Int) {
        val now = System.currentTimeMillis()
        // Calls within 3000 ms of the last sent notice are dropped, and send failures are ignored.
        if (now - lastTyping < 3000L) return
        lastTyping = now
        scope.launch { runCatching { api.typing(mapOf("conv" to conv)) } }
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T : Throwable> rethrow(e: Throwable): Nothing = throw e

    private class ProgressBody(private val open: () -> java.io.InputStream?, private val length: Long,
        private val type: MediaType?, private val onProgress: (Float) -> Unit) : RequestBody() {
        override fun contentType() = type; override fun contentLength() = length
        override fun writeTo(sink: BufferedSink) {
            // The stream is opened anew on each writeTo call, so a repeated write reads from the
            // start.
            val ins = open() ?: throw java.io.IOException("读不到文件")
            var done = 0L; var lastPct = 0L
            ins.use {
                val buf = ByteArray(65536); var n: Int
                while (it.read(buf).also { n = it } >= 0) {
                    sink.write(buf, 0, n); done += n
                    // Progress is reported once more than 256 KiB has been written since the last
                    // report, and always at the end. With 64 KiB reads, the first report comes at
                    // 320 KiB. A length of zero or less turns reporting off.
                    if (length > 0 && (done - lastPct > 262144L || done == length)) {
                        lastPct = done; onProgress(done.toFloat() / length)
                    }
                }
            }
        }
    }
}
