/*
 * Confirmation result; any missing field reads as not ok, with null status and error.
 */
package cn.belmedex.mtclab.qr

data class QrConfirmResp(val ok: Boolean = false, val status: String? = null, val error: String? = null)
