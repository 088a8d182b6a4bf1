/*
 * Describes a draft; fmt defaults to "md", kind to "share", and updated to zero.
 */
package cn.belmedex.mtclab.bbs

data class BDraft(
    val id: Int = 0, val title: String? = null, val fmt: String = "md", val kind: String = "share",
    val excerpt: String? = null, val category: BCategory? = null, val tags: List<String>? = null,
    val updated: Long = 0,
)
