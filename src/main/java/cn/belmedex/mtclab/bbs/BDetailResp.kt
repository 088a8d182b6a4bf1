/*
 * Carries a post together with one page of replies and its paging fields.
 */
package cn.belmedex.mtclab.bbs

data class BDetailResp(
    val ok: Boolean = false,
    val page: Int = 1, val pages: Int = 1, val has_next: Boolean = false, val order: String? = null,
    val replies: List<BReply>? = null, val post: BPost? = null,
)
