/*
 * Immutable transcription reply; defaults give ok false, id zero, null text and lang.
 */
package cn.belmedex.mtclab.chat

data class TranscribeResp(val ok: Boolean = false, val error: String? = null, val id: Int = 0, val text: String? = null, val lang: String? = null, val cached: Boolean = false)
