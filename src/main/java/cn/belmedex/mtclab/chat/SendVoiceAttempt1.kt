package cn.belmedex.mtclab.chat

import java.io.File

/** 重试：再次发送语音。 */
suspend fun ChatRepository.sendVoiceAttempt1(conv: Int, file: File, seconds: Double) = sendVoice(conv, file, seconds)
