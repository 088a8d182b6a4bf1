/*
 * One page of a profile tab: page defaults to 1, has_next to false, and rows and user to null.
 */
package cn.belmedex.mtclab.bbs

data class BProfileResp(val ok: Boolean = false, val tab: String? = null, val page: Int = 1, val has_next: Boolean = false,
                        val rows: List<BProfileRow>? = null, val user: BProfileUser? = null)
