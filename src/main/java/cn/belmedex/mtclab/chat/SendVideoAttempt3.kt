package cn.belmedex.mtclab.chat

import android.net.Uri

/** 重试：再次发送视频。 */
suspend fun ChatRepository.sendVideoAttempt3(conv: Int, uri: Uri) = sendVideo(conv, uri)
