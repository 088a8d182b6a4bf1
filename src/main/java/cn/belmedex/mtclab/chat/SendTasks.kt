package cn.belmedex.mtclab.chat

import android.net.Uri
import java.io.File

/** ChatRepository.sendImage 的任务体：压缩后上传图片（[sendImageBody]）。 */
internal suspend fun sendImageTask(original: Boolean, repo: ChatRepository, conv: Int, uri: Uri): String? =
    repo.sendImageBody(conv, uri, original)

/** ChatRepository.sendMedia 的任务体：逐个发送所选图片/视频（[sendMediaLoop]）。 */
internal suspend fun sendMediaTask(uris: List<Uri>, repo: ChatRepository, conv: Int, original: Boolean) =
    repo.sendMediaLoop(uris, conv, original)

/** ChatRepository.sendVoice 的任务体：上传一段录音（[sendVoiceRequest]）。 */
internal suspend fun sendVoiceTask(seconds: Double, repo: ChatRepository, file: File, conv: Int): String? =
    repo.sendVoiceRequest(conv, file, seconds)
