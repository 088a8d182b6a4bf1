package cn.belmedex.mtclab.chat

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.google.gson.Gson
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

// This file is part 5 of a larger ChatRepository class. It holds the message-sending
// paths: sending text, resending failed messages, building mention lists, forwarding,
// and uploading files. The members used here but declared in other parts are:
//   fun nextTemp(): Int
//   fun putLocal(conv: Int, m: ChatMsg)
//   fun replaceLocal(conv: Int, tempId: Int, m: ChatMsg?)
//   fun markFailed(conv: Int, tempId: Int, retry: (suspend () -> String?)?)
//   class State
@Singleton
class ChatRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    val api: ChatApi,
) {
    // ---------- 文字发送 ----------

    /** 返回 null 成功；否则是错误文案 */
    suspend fun sendText(
        conv: Int,
        text: String,
        replyTo: Int?,
        /** "all" 或 uid */
        mentions: List<Any>,
    ): String? {
        // Each send gets a fresh 20-character cid drawn from a random UUID, so a resent text is
        // never sent with the old cid.
        val cid = UUID.randomUUID().toString().take(20)
        val tmpId = nextTemp()
        val me = _state.value.me
        val msg = ChatMsg(
            id = tmpId, conv = conv, sender = me, kind = "text",
            time = System.currentTimeMillis(), cid = cid, text = text,
            mentions = if (mentions.isEmpty()) null else Gson().toJsonTree(mentions),
            reply = replyTo?.let { rid ->
                _messages.value[conv]?.firstOrNull { it.id == rid }?.let {
                    ChatReply(rid, null, it.sender, it.kind, it.preview())
                }
            },
            status = 1,
        )
        // The placeholder is shown with status 1 before the request, under a temporary id that the
        // server message later replaces.
        putLocal(conv, msg)

        val ok = try {
            val body = buildMap<String, Any?> {
                put("conv", conv)
                put("text", text)
                put("cid", cid)
                if (replyTo != null) put("reply_to", replyTo)
                if (mentions.isNotEmpty()) put("mentions", mentions)
            }
            val resp = api.send(body)
            val real = resp.body()?.message
            // Success needs both ok and a returned message, because replaceLocal swaps the
            // placeholder for that message.
            if (resp.body()?.ok == true && real != null) {
                replaceLocal(conv, tmpId, real)
                null
            } else {
                // No retry callback is stored for text, so resend takes the text branch and sends
                // again with a new cid.
                markFailed(conv, tmpId)
                resp.body()?.error ?: "发送失败"
            }
        } catch (e: Exception) {
            markFailed(conv, tmpId)
            "网络错误，发送失败"
        }
        return ok
    }

    /** "重发" 动作 */
    suspend fun resend(m: ChatMsg): String? {
        // The callback is removed before it runs, so each stored retry runs at most once. A
        // failing sendFile stores a new one.
        val retry = retries.remove(m.id)
        if (retry != null) {
            replaceLocal(m.conv, m.id, null)  // 先清除失败态
            return retry()
        }
        // 文字：走正常 send 口径，新 cid
        if (m.kind == "text") {
            // 先移除失败占位
            replaceLocal(m.conv, m.id, null)
            // A text message whose text is null has its placeholder removed and returns null, the
            // same result as a successful send.
            return sendText(m.conv, m.text ?: return null, m.reply?.id,
                mentionList(m))
        }
        return "这条消息无法重发，请重新选择后发送"
    }

    fun mentionList(m: ChatMsg): List<Any> {
        // Anything other than a JSON array gives no mentions. "all" is kept as text, numeric
        // entries become Int and the rest are dropped, so ["all","12","x"] becomes ["all", 12].
        val el = m.mentions?.takeIf { it.isJsonArray } ?: return emptyList()
        return el.asJsonArray?.mapNotNull { e ->
            when {
                e.isJsonPrimitive && e.asString == "all" -> "all"
                e.isJsonPrimitive -> e.asString.toIntOrNull()
                else -> null
            }
        } ?: emptyList()
    }

    /**
     * This matches the two branches in resend that can succeed.
     */
    fun canResend(m: ChatMsg): Boolean =
        m.kind == "text" || retries.containsKey(m.id)

    // ---------- 转发 ----------

    suspend fun forward(ids: List<Int>, convs: List<Int>, merge: Boolean = false): String? =
        withContext(Dispatchers.IO) {
            val res = api.forward(mapOf(
                "msg_ids" to ids,
                "target_convs" to convs,
                "merge" to merge,
            ))
            val b = res.body()
            if (b?.ok == true) null else (b?.error ?: "转发失败")
        }

    // ---------- 文件/图片 ----------

    suspend fun sendFile(conv: Int, uri: Uri, asImage: Boolean): String? =
        withContext(Dispatchers.IO) {
            val resolver = context.contentResolver
            var name = "file"
            var size = -1L
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
                null, null, null)?.use { c ->
                if (c.moveToFirst()) {
                    name = c.getString(0) ?: "file"
                    if (!c.isNull(1)) size = c.getLong(1)
                }
            }
            // An unknown size stays -1 and passes this check. The limit prints in whole MB, so
            // 10485760 shows as 10.
            if (size > _state.value.maxFile) {
                return@withContext "文件不能超过 ${_state.value.maxFile / 1024 / 1024} MB"
            }

            val mime = resolver.getType(uri) ?: "application/octet-stream"
            val cid = UUID.randomUUID().toString().take(20)
            val tmpId = nextTemp()
            val me = _state.value.me
            val kind = if (asImage && mime.startsWith("image/")) "image" else "file"
            val msg = ChatMsg(
                id = tmpId, conv = conv, sender = me, kind = kind,
                time = System.currentTimeMillis(), cid = cid,
                fileName = name, fileSize = size.takeIf { it >= 0 }, mime = mime,
                fileUri = uri.toString(),
                status = 1,
            )
            putLocal(conv, msg)

            // The copy is named by cid, so concurrent uploads never share a file. It is deleted on
            // every outcome, and a retry reads the uri again.
            val tmpFile = File(context.cacheDir, "up_$cid")
            try {
                resolver.openInputStream(uri)?.use { ins ->
                    tmpFile.outputStream().use { out -> ins.copyTo(out) }
                } ?: throw IllegalStateException("读不到文件")

                val body = tmpFile.asRequestBody(mime.toMediaTypeOrNull())
                val part = MultipartBody.Part.createFormData("file", name, body)
                val convBody = conv.toString().toRequestBody("text/plain".toMediaTypeOrNull())
                val cidBody = cid.toRequestBody("text/plain".toMediaTypeOrNull())

                val res = api.upload(convBody, cidBody, part)
                val real = res.body()?.message
                if (res.body()?.ok == true && real != null) {
                    replaceLocal(conv, tmpId, real); null
                } else {
                    // 失败后可通过 retry 回调重新上传同一文件
                    markFailed(conv, tmpId, retry = { sendFile(conv, uri, asImage) })
                    res.body()?.error ?: "上传失败"
                }
            } catch (e: Exception) {
                markFailed(conv, tmpId, retry = { sendFile(conv, uri, asImage) })
                "上传失败：${e.message ?: "网络错误"}"
            } finally {
                tmpFile.delete()
            }
        }
}
