/*
 * Message-list response whose defaults turn absent fields into false, null, an empty list or zero.
 */
package cn.belmedex.mtclab.chat

data class MessagesResp(
    val ok: Boolean = false,
    val error: String? = null,
    val messages: List<ChatMsg> = emptyList(),
    val more: Boolean = false,
    val read: Int = 0
)
