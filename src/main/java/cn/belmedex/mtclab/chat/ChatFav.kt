/*
 * Describes a saved message together with the sender, title and time of its source, and can be
 * rebuilt as a ChatMsg whose sender and time come from those source fields.
 */
package cn.belmedex.mtclab.chat

import com.google.gson.annotations.SerializedName

/** 收藏的消息。 */
data class ChatFav(
    val id: Int = 0,
    val kind: String = "text",
    val text: String? = null,
    val name: String? = null,
    val size: Long? = null,
    val mime: String? = null,
    val dur: Double? = null,
    val url: String? = null,
    @SerializedName("src_sender") val srcSender: Int? = null,
    @SerializedName("src_title") val srcTitle: String? = null,
    @SerializedName("src_at") val srcAt: Long = 0,
    val at: Long = 0,
) {
    /**
     * True only for file entries whose MIME type starts with video/; a null mime gives false.
     */
    val isVideo get() = kind == "file" && mime?.startsWith("video/") == true
    /** 转换为一条消息。 */
    fun asMsg() = ChatMsg(
        id = id, sender = srcSender, kind = kind, at = srcAt, text = text,
        name = name, size = size, mime = mime, dur = dur, url = url,
    )
}
