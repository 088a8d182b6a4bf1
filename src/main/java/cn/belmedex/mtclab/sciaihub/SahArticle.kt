/*
 * Models an article, with optional AI review fields and neighbouring ids, and picks one timestamp
 * from its two.
 */
package cn.belmedex.mtclab.sciaihub

/** sci-ai-hub 相关数据模型 */
data class SahArticle(
    val id: Int,
    val title: String,
    val authors: String?,
    val published: Long,
    val created: Long,
    val doi: String?,
    val ai_status: String?,
    val snippet: String?,
    val has_review: Boolean?,
    val journal: SahJournalRef?,
    // 可选字段
    val summary: String? = null,
    val link: String? = null,
    val ai_review: String? = null,
    val ai_error: String? = null,
    val ai_generated: Long? = null,
    val prev_id: Int? = null,
    val next_id: Int? = null
) {
    /** 优先 published，没有就用 created。 */
    val time: Long get() = when {
        // A positive published wins; zero or negative falls back to created, e.g. published 0 and
        // created 1700 gives 1700.
        published > 0L -> published
        else -> created
    }
}
