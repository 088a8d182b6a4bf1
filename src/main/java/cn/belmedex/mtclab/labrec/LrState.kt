/*
 * Groups the current user, member and owner lists and counts; every field is nullable.
 */
package cn.belmedex.mtclab.labrec

data class LrState(
    val me: LrUser?, val is_su: Boolean?,
    val members: List<LrUser>?, val owners: List<LrUser>?,
    val max_file: Long?, val shared_count: Int?,
)
