/*
 * Summarises a related post; solved defaults to null, so unset differs from false.
 */
package cn.belmedex.mtclab.bbs

data class BRelated(
    val id: Int = 0,
    val title: String = "",
    val replies: Int = 0,
    val solved: Boolean? = null,
)
