/*
 * Immutable search reply whose defaults describe a failed, empty result with no error text.
 */
package cn.belmedex.mtclab.chat

data class SearchResp(val ok: Boolean = false, val error: String? = null, val messages: List<ChatMsg> = emptyList(), val more: Boolean = false, val next: Int = 0, val scanned: Int = 0)
