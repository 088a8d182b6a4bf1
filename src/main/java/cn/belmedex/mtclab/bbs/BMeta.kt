/*
 * Meta response: the ok flag defaults to false, and every other field, lists and objects alike,
 * defaults to null.
 */
package cn.belmedex.mtclab.bbs

data class BMeta(val ok: Boolean = false, val me: BMe? = null, val categories: List<BCategory>? = null,
                 val hot_tags: List<BTag>? = null, val reactions: List<String>? = null,
                 val reasons: List<BReason>? = null, val stats: BStats? = null)
