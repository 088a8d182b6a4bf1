/*
 * Holds one lab-record entry: its experiment number, title, optional summary, files and shared
 * users.
 */
package cn.belmedex.mtclab.labrec

data class LrSub(
    val id: Int,
    val experiment: Int,
    val title: String,
    val date: String?,
    val summary: String?,
    val summary_fmt: String?,
    val files: List<LrFile>?,
    val shares: List<LrUser>?,
    val exp: LrExpRef? = null,
    val can_edit: Boolean? = null,
)
