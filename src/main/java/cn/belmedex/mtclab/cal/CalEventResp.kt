/*
 * Response carrying an ok flag, an optional event and an optional error.
 */
package cn.belmedex.mtclab.cal

data class CalEventResp(val ok: Boolean = false, val event: CalEvent? = null, val error: String? = null)
