/*
 * Shows a pending voice bubble at once, then uploads the recording as a multipart request. It
 * returns null on success or an error text otherwise. A server message replaces the bubble, and
 * any failure marks it failed with a retry that resends the same file.
 */
package cn.belmedex.mtclab.chat

import java.io.File
import java.util.UUID

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 发语音：上传 m4a（会话、客户端消息 id、类型 voice、时长秒）→ 成功后用服务端返回的 message 替换本地气泡。
 * 成功时删除录音文件；失败时保留文件，供重发使用。
 */
suspend fun ChatRepository.sendVoiceRequest(conv: Int, file: File, seconds: Double): String? {
    // The first 20 characters of a random UUID, hyphens included, serve as both the bubble's cid
    // and the uploaded client message id.
    val countClientMsgId = UUID.randomUUID().toString().take(20)
    // Rounds to one decimal place, so 3.46 s becomes 34.6, then 35 tenths, then 3.5.
    val dur = Math.round(seconds * 10) / 10.0
    // 本地气泡：先显示，成功后 replaceLocal，失败标 failed（点重发该条）
    val temp = ChatMsg(
        id = nextTemp(), conv = conv, sender = _state.value.me, kind = "voice", at = System.currentTimeMillis(),
        cid = countClientMsgId, name = "语音.m4a", size = file.length(), mime = "audio/mp4",
        dur = dur, localState = 1,
    )
    putLocal(conv, temp)
    // 失败时保留录音文件，供重发使用
    var keepFile = false
    try {
        val mt = "text/plain".toMediaTypeOrNull()
        val part = MultipartBody.Part.createFormData(
            "file", "voice.m4a", file.asRequestBody("audio/mp4".toMediaTypeOrNull())
        )
        val resp = api.upload(
            conv.toString().toRequestBody(mt),
            countClientMsgId.toRequestBody(mt),
            part,
            "voice".toRequestBody(mt),
            dur.toString().toRequestBody(mt),
        )
        val body = resp.body()
        if (body?.ok == true && body.message != null) {
            replaceLocal(conv, temp.id, body.message)
            return null
        }
        keepFile = true
        markFailed(conv, temp.id) { sendVoice(conv, file, seconds) }
        return body?.error ?: "语音发送失败"
    } catch (e: Exception) {
        keepFile = true
        markFailed(conv, temp.id) { sendVoice(conv, file, seconds) }
        return "语音发送失败：${e.message ?: "网络错误"}"
    } finally {
        // Runs after either return or the catch, and keepFile stays false only on the success
        // path.
        if (!keepFile) file.delete()
    }
}
