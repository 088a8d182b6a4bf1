/*
 * Holds one chat message as an immutable value, and derives a one-line list preview and a mention
 * check from its fields.
 */
package cn.belmedex.mtclab.chat

import com.google.gson.JsonElement

data class ChatMsg(
    val id: Int = 0,
    val conv: Int = 0,
    val sender: Int? = null,
    val kind: String = "text",
    val at: Long = 0,
    val cid: String? = null,
    val recalled: Boolean = false,
    val text: String? = null,
    val name: String? = null,
    val size: Long? = null,
    val mime: String? = null,
    val dur: Double? = null,
    val url: String? = null,
    val reply: ChatReply? = null,
    val mentions: JsonElement? = null,
    val record: RecordSummary? = null,
    val localState: Int = 0,
    val localUri: String? = null, // 本机待发文件的 uri（发送中/失败的气泡用）
) {
    /**
     * Recalled wins over every kind, and video files are matched before the plain file case; voice
     * duration truncates, so a dur of 3.7 shows 3″.
     */
    fun preview(): String = when {
        recalled -> "撤回了一条消息"
        kind == "image" -> "[图片]"
        kind == "record" -> "[聊天记录]"
        isVideo -> "[视频]"
        kind == "file" -> "[文件] ${name.orEmpty()}"
        kind == "voice" -> "[语音] ${(dur ?: 0.0).toInt()}″"
        else -> text.orEmpty()
    }

    val isVideo: Boolean get() = kind == "file" && mime?.startsWith("video/") == true

    fun mentionsMe(me: Int): Boolean {
        val array = mentions?.takeIf { it.isJsonArray }?.asJsonArray ?: return false
        // Matches "all" or the id as text, so me = 5 matches both 5 and "5"; null or non-array
        // mentions give false.
        return array.any { it.isJsonPrimitive && (it.asString == "all" || it.asString == me.toString()) }
    }
}
