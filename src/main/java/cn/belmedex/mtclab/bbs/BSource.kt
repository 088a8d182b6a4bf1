/*
 * Holds editable source fields with an ok flag; defaults are fmt "md", kind "share", ai_answer
 * true.
 */
package cn.belmedex.mtclab.bbs

data class BSource(
    val ok: Boolean = false,
    val id: Int = 0,
    val title: String? = null,
    val fmt: String = "md",
    val kind: String = "share",
    val content: String? = null,
    val category: Int = 0,
    val tags: List<String>? = null,
    val status: String? = null,
    val ai_answer: Boolean = true,
)
