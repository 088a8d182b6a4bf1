/*
 * Holds optional experiment name and id, sub, owner, start and end values.
 */
package cn.belmedex.mtclab.labrec

data class LrPath(
    val exp: String?, val exp_id: Int?, val sub: String?,
    val owner: String?, val start: String?, val end: String?
)
