/*
 * Wraps a success flag and a nullable list of related-post summaries.
 */
package cn.belmedex.mtclab.bbs

data class BSimilarResp(val ok: Boolean = false, val posts: List<BRelated>? = null)
