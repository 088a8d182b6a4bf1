package cn.belmedex.mtclab.chat

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.BufferedSink

@Singleton
class ChatRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    val api: ChatApi,
) {
    data class Group(val id: Int, val name: String, val color: String, val memberCount: Int, val created: Long)
    data class Pin(val convId: Int,val name: String,val color: String)
    data class State(
        val convs: List<Conv> = emptyList(),
        val current: Conv? = null,
        val msgs: List<ChatMsg> = emptyList(),
        val me: Int = 0,
        val prefix: String = "",
        val myColor: String = "blue",
        val earlier: Int = 0,
        val maxFile: Long = 104857600,
        val groups: List<Group> = emptyList(),
        val pushEnabled: Boolean = false,
        val pinned: List<Pin> = emptyList(),
    )
    private val _state = MutableStateFlow(State())
    /**
     * SupervisorJob keeps one failed sendMedia launch from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var cursor = 0

    /**
     * The buffer lets up to 16 errors be emitted without suspending when no collector is keeping
     * up.
     */
    val sendErrors = MutableSharedFlow<String>(extraBufferCapacity = 16)

    /** 每条消息的发送进度（阶段 + 比例），按消息 id 索引。 */
    private val _progress = MutableStateFlow<Map<Int, SendProgress>>(emptyMap())
    val progress: StateFlow<Map<Int, SendProgress>> = _progress

    /**
     * Temporary ids count down from -1 (-1, -2, …), so each local placeholder gets its own
     * negative id until the server message replaces it.
     */
    private fun nextTemp(): Int { cursor--; return cursor }
    private fun putLocal(conv: Int, m: ChatMsg) {
        // If the user has switched to another conversation, the message is dropped instead of
        // being added to the wrong list.
        _state.update { if (it.current?.id == conv) it.copy(msgs = it.msgs + m) else it }
    }
    private fun replaceLocal(conv: Int, tempId: Int, msg: ChatMsg) {
        _state.update { s ->
            if (s.current?.id != conv) return@update s
            s.copy(
                msgs = s.msgs.map {
                    // The server copy replaces the placeholder in place, with its pending and
                    // failed flags cleared.
                    if (it.id == tempId) msg.copy(pending = false, failed = false) else it
                },
            )
        }
    }
    private fun markFailed(conv: Int, tempId: Int, retry: (suspend () -> String?)? = null) {
        _state.update { s ->
            if (s.current?.id != conv) return@update s
            s.copy(
                msgs = s.msgs.map {
                    if (it.id == tempId) it.copy(failed = true, pending = false, retry = retry) else it
                },
            )
        }
    }

    private class ProgressBody(
        private val open: () -> java.io.InputStream?,
        private val length: Long,
        private val mediaType: MediaType?,
        private val onProgress: (Float) -> Unit,
    ) : RequestBody() {
        override fun contentType(): MediaType? = mediaType
        override fun contentLength(): Long = length
        override fun writeTo(sink: BufferedSink) {
            val stream = open() ?: return
            stream.use { input ->
                val buffer = ByteArray(8192)
                var sent = 0L
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    sink.write(buffer, 0, read)
                    sent += read
                    // A length of 0 or below means the size is unknown. Progress then stays at 0
                    // rather than dividing by it.
                    onProgress(if (length > 0L) (sent.toDouble() / length).toFloat().coerceIn(0f, 1f) else 0f)
                }
            }
        }
    }
    /** 读 ContentResolver 拿显示名/大小/MIME；查不到时用默认值。 */
    fun imageInfo(uri: Uri): Triple<String, Long, String?> {
        val cr = context.contentResolver
        // A size of -1 means unknown. Callers treat negative sizes as absent.
        var name = "image.jpg"; var size = -1L
        // Query failures are swallowed, so the defaults are returned.
        runCatching {
            cr.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
                ?.use { c -> if (c.moveToFirst()) { c.getString(0)?.let { name = it }; if (!c.isNull(1)) size = c.getLong(1) } }
        }
        return Triple(name, size, cr.getType(uri))
    }

    suspend fun sendImage(conv: Int, uri: Uri, original: Boolean): String? = withContext(Dispatchers.IO) {
        sendImageTask(original, this@ChatRepository, conv, uri)
    }

    fun sendMedia(conv: Int, uris: List<Uri>, original: Boolean) {
        scope.launch {
            sendMediaTask(uris, this@ChatRepository, conv, original)
        }
    }

    /** 视频元信息（文件名/时长/大小/MIME）。 */
    fun videoInfo(uri: Uri): VideoInfo {
        val (name, size, mime) = imageInfo(uri)
        return VideoCompressor.info(context, uri, name, size, mime ?: "video/mp4")
    }

    /**
     * 发视频：需要时先压缩（压缩期显示进度），再按文件名/时长/mime 上传。
     * 先本地占位 → 完成后原位替换；上传阶段用 ProgressBody 出进度。
     */
    suspend fun sendVideo(conv: Int, uri: Uri): String? = withContext(Dispatchers.IO) {
        val info = videoInfo(uri)
        // The first 20 characters of a UUID string. The same value tags the upload and names the
        // cache file.
        val etag = UUID.randomUUID().toString().take(20)
        // Rounds milliseconds to tenths of a second: 12345 ms → round(123.45) = 123 → 12.3 s.
        val dur = Math.round(info.durationMs / 100.0) / 10.0
        val placeholder = ChatMsg(nextTemp(), conv, _state.value.me, "file", System.currentTimeMillis(),
            etag, pending = true, name = info.name,
            size = info.size.takeIf { it >= 0 }, mime = info.mime, duration = dur,
            localUri = uri.toString())
        putLocal(conv, placeholder)
        fun setProg(p: SendProgress) = _progress.update { it + (placeholder.id to p) }
        var out: File? = null
        try {
            val output = File(context.cacheDir, "vid_$etag.mp4").also { out = it }
            val compressed = if (VideoCompressor.needsCompress(info)) {
                // Stage 0 is compression and stage 1 is upload; each reports a fraction from 0 to
                // 1.
                setProg(SendProgress(0, 0f))
                VideoCompressor.compress(context, uri, info, output) { setProg(SendProgress(0, it)) }
            } else null
            val payloadSize = compressed?.length() ?: info.size
            // If the file was not compressed and its size is unknown (-1), this check always
            // passes.
            if (payloadSize > _state.value.maxFile) {
                markFailed(conv, placeholder.id)
                // Integer division by 1048576: 157286400 bytes is reported as 150 MB.
                return@withContext "视频太大（${payloadSize / 1048576} MB），不能超过 ${_state.value.maxFile / 1048576} MB"
            }
            // 压缩后文件名改 .mp4；未压缩时保留原值。
            val outName = if (compressed != null) info.name.substringBeforeLast('.', info.name) + ".mp4" else info.name
            val outMime = if (compressed != null) "video/mp4" else info.mime
            setProg(SendProgress(1, 0f))
            // The stream factory is called on every writeTo, so a repeated write reads from the
            // start again.
            val body = ProgressBody({
                compressed?.let { it.inputStream() } ?: context.contentResolver.openInputStream(uri)
            }, payloadSize, outMime.toMediaTypeOrNull()) { setProg(SendProgress(1, it)) }
            val plain = "text/plain".toMediaTypeOrNull()
            val resp = api.upload(
                conv.toString().toRequestBody(plain),
                etag.toRequestBody(plain),
                MultipartBody.Part.createFormData("file", outName, body),
                null,
                dur.toString().toRequestBody(plain),
            ).body()
            if (resp?.ok == true && resp.message != null) {
                // 上传成功后把本机首帧封面关联到服务端消息 id。
                VideoThumbs.alias(context, uri.toString(), "m${resp.message.id}")
                replaceLocal(conv, placeholder.id, resp.message); null
            } else { markFailed(conv, placeholder.id) { sendVideo(conv, uri) }; resp?.error ?: "视频发送失败" }
        } catch (e: CancellationException) {
            markFailed(conv, placeholder.id) { sendVideo(conv, uri) }
            throw e
        } catch (e: Exception) {
            markFailed(conv, placeholder.id) { sendVideo(conv, uri) }; "视频发送失败：${e.message ?: "网络错误"}"
        } finally {
            out?.delete()
            _progress.update { it - placeholder.id }
        }
    }

    suspend fun sendVoice(conv: Int, file: File, seconds: Double): String? = withContext(Dispatchers.IO) {
        sendVoiceTask(seconds, this@ChatRepository, file, conv)
    }
}
