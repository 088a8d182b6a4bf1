/*
 * Wraps an ok flag and a nullable list of BTag entries, defaulting false and null.
 */
package cn.belmedex.mtclab.bbs

data class BTagsResp(val ok: Boolean = false, val tags: List<BTag>? = null)
