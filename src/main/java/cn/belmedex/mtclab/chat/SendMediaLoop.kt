/*
 * Sends each URI in order; a failure on one only reports its message and the loop goes on.
 */
package cn.belmedex.mtclab.chat

import android.net.Uri

/** 逐个发送媒体：视频走 sendVideo，其余按图片发送；错误信息推送到 sendErrors。 */
suspend fun ChatRepository.sendMediaLoop(uris: List<Uri>, conv: Int, original: Boolean) {
    uris.forEach { mUri ->
        val mime = context.contentResolver.getType(mUri)
        // An unknown mime type is sent as an image.
        val isVideo = mime?.startsWith("video/") == true
        runCatching { if (isVideo) sendVideo(conv, mUri) else sendImage(conv, mUri, original) }
            .getOrElse { it.message ?: "发送失败" }
            ?.let { sendErrors.tryEmit(it) }
    }
}
