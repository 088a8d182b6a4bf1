/*
 * Wraps a message list, a failed count, a success flag and error text.
 */
package cn.belmedex.mtclab.chat

data class ForwardResp(val ok: Boolean = false,
                       val error: String? = null,
                       val messages: List<ChatMsg> = emptyList(),
                       val failed: Int = 0)
