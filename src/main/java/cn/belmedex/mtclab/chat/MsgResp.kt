/*
 * Single-message response; ok defaults to false and every other field defaults to null.
 */
package cn.belmedex.mtclab.chat

data class MsgResp(
    val ok: Boolean = false,
    val error: String? = null,
    val message: ChatMsg? = null,
    val text: String? = null
)
