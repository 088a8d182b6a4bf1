/*
 * Wraps one conversation with a success flag and optional error text.
 */
package cn.belmedex.mtclab.chat

data class ConvResp(val ok: Boolean = false,
                    val error: String? = null,
                    val conv: ChatConv? = null)
