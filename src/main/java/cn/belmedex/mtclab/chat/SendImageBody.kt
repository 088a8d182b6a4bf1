/*
 * Sends a picked image as a recompressed JPEG: a pending local message with a temporary id appears
 * first, then is swapped for the server's message or marked failed with a retry through sendImage.
 * Returns null on success, otherwise an error text.
 */
package cn.belmedex.mtclab.chat

import android.net.Uri
import java.util.UUID
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/** 发送图片（压缩 → 多段上传；压缩失败时直接发送原文件）。结束后删除临时压缩文件。 */
suspend fun ChatRepository.sendImageBody(conv: Int, uri: Uri, original: Boolean): String? {
    if (original) return sendFile(conv, uri, asImage = true)
    val (fileName, size, mime) = imageInfo(uri)
    // Any compression exception or null result falls back to sending the original file.
    val c = runCatching { ImageCompressor.compress(context, uri, size, mime) }.getOrNull()
    if (c == null) return sendFile(conv, uri, asImage = true)
    val creq = UUID.randomUUID().toString().take(20)
    // A name without an extension is kept whole: "photo" becomes "photo.jpg", and "a.b.png"
    // becomes "a.b.jpg".
    val sendName = fileName.substringBeforeLast('.', fileName) + ".jpg"
    val tempId = nextTemp()
    val pendingMsg = ChatMsg(id = tempId, conv = conv, sender = _state.value.me,
        kind = "image", at = System.currentTimeMillis(), cid = creq,
        name = sendName, size = c.bytes, mime = "image/jpeg",
        localUri = uri.toString(), localState = 1)
    putLocal(conv, pendingMsg)
    try {
        val plain = "text/plain".toMediaType()
        val resp = api.upload(conv.toString().toRequestBody(plain), creq.toRequestBody(plain),
            MultipartBody.Part.createFormData("file", sendName, c.file.asRequestBody("image/jpeg".toMediaType())))
            .body()
        // Success needs both ok and a message; anything else falls to the failure branch.
        return if (resp != null && resp.ok && resp.message != null) {
            replaceLocal(conv, tempId, resp.message); null
        } else { markFailed(conv, tempId) { sendImage(conv, uri, original) }; resp?.error ?: "图片发送失败" }
    } catch (e: Exception) {
        markFailed(conv, tempId) { sendImage(conv, uri, original) }
        return "图片发送失败：${e.message ?: "网络错误"}"
    } finally { c.file.delete() }
}
