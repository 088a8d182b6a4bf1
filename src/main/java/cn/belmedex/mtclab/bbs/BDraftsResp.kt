/*
 * Wraps a success flag with a nullable list of drafts, both defaulted.
 */
package cn.belmedex.mtclab.bbs

data class BDraftsResp(val ok: Boolean = false, val drafts: List<BDraft>? = null)
