/*
 * Immutable status reply; by default ok and invisible are false and error is null.
 */
package cn.belmedex.mtclab.chat

data class StatusResp(val ok: Boolean = false, val error: String? = null, val invisible: Boolean = false)
