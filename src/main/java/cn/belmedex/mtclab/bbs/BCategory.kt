/*
 * Holds one category record; every field has a default, so no-argument construction works.
 */
package cn.belmedex.mtclab.bbs

data class BCategory(
    val id: Int = 0, val name: String = "", val slug: String = "",
    val color: String? = null, val icon: String? = null, val desc: String? = null,
    val n: Int? = null,
    )
