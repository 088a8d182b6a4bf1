/*
 * Describes one item of a record, read through Gson with sender_name mapped to senderName, and
 * convertible to a ChatMsg.
 */
package cn.belmedex.mtclab.chat

import com.google.gson.annotations.SerializedName

data class RecordEntry(
    val id: Int = 0,
    val kind: String = "text",
    val text: String? = null,
    val name: String? = null,
    val size: Long? = null,
    val mime: String? = null,
    val dur: Double? = null,
    val sender: Int? = null,
    @SerializedName("sender_name") val senderName: String? = null,
    val at: Long = 0,
    val url: String? = null
) {
    /**
     * True only for kind file with a mime starting video/; a null mime gives false.
     */
    val isVideo: Boolean get() = kind == "file" && (mime?.startsWith("video/") == true)

    /**
     * Copies every field except senderName, so the sender's name is dropped.
     */
    fun asMsg(): ChatMsg = ChatMsg(
        id = id, sender = sender, kind = kind, at = at,
        text = text, name = name, size = size, mime = mime, dur = dur, url = url
    )
}
