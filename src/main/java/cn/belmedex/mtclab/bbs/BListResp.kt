/*
 * Holds one page of posts with page, page count, total and has_next.
 */
package cn.belmedex.mtclab.bbs

data class BListResp(
    val ok: Boolean = false, val page: Int = 1, val pages: Int = 1, val total: Int = 0,
    val has_next: Boolean = false, val posts: List<BPost>? = null,
)
