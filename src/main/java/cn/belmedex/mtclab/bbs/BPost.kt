/*
 * Holds one post as a plain value with no behaviour of its own. The properties before the blank
 * line carry summary data such as counts, flags and timestamps; those after it add body blocks,
 * reactions, permission flags and related entries.
 */
package cn.belmedex.mtclab.bbs

/**
 * Every property has a default, so a BPost can be built from any subset of values, and Kotlin also
 * provides a parameterless constructor. read_minutes starts at 1 rather than 0, and the nullable
 * lists stay null rather than empty when no value is given. As a data class, equality, hashing and
 * copy work field by field.
 */
data class BPost(
    val id: Int = 0,
    val title: String = "",
    val kind: String = "share",
    val fmt: String = "rich",
    val excerpt: String? = null,
    val cover: String? = null,
    val author: BUser? = null,
    val category: BCategory? = null,
    val tags: List<String>? = null,
    val views: Int = 0,
    val replies: Int = 0,
    val likes: Int = 0,
    val pinned: Boolean = false,
    val featured: Boolean = false,
    val solved: Boolean = false,
    val created: Long = 0,
    val active: Long = 0,
    val last_by: String? = null,
    val unread: Int = 0,
    val read: Boolean = false,
    val fav: Boolean = false,
    val snippet: String? = null,

    val status: String? = null,
    val blocks: List<BBlock>? = null,
    val raw_url: String? = null,
    val web_url: String? = null,
    val ai_summary: List<BBlock>? = null,
    val edited: Long = 0,
    val edited_by: String? = null,
    val reactions: List<BReaction>? = null,
    val mine: List<String>? = null,
    val is_fav: Boolean = false,
    val is_sub: Boolean = false,
    val is_following: Boolean = false,
    val n_fav: Int = 0,
    val n_revs: Int = 0,
    val can_edit: Boolean = false,
    val can_delete: Boolean = false,
    val can_accept: Boolean = false,
    val is_su: Boolean = false,
    val is_me: Boolean = false,
    val read_minutes: Int = 1,
    val n_unread: Int = 0,
    val first_unread: Int = 0,
    val accepted_id: Int = 0,
    val related: List<BRelated>? = null
)
