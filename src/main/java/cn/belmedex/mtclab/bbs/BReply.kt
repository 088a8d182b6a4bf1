/*
 * Holds one reply, with author, floor, content as blocks or HTML, timestamps, revision and like
 * counts, reactions and per-viewer flags.
 */
package cn.belmedex.mtclab.bbs

/**
 * Every property has a default, so a BReply can be built with no arguments.
 */
data class BReply(
    val id: Int = 0,
    val floor: Int = 0,
    val author: BUser? = null,
    val is_ai: Boolean = false,
    val is_op: Boolean = false,
    val blocks: List<BBlock>? = null,
    val html: String? = null,
    val created: Long = 0,
    val edited: Long = 0,
    val edited_by: String? = null,
    val revs: Int = 0,
    val likes: Int = 0,
    val reactions: List<BReaction>? = null,
    val mine: List<String>? = null,
    val accepted: Boolean = false,
    val can_edit: Boolean = false,
    val is_me: Boolean = false,
)
