/*
 * Plain value holder for one conversation, including its last message and unread count; every
 * field has a default, so it can be built with no arguments.
 */
package cn.belmedex.mtclab.chat

data class ChatConv(
    val id: Int = 0,
    val kind: String = "direct",
    val title: String? = null,
    val members: List<Int> = emptyList(),
    val at: Long = 0,
    val unread: Int = 0,
    val last: ChatMsg? = null,
    val pinned: Boolean = false,
    val read: Int = 0,
    val cleared: Int = 0,
    val owner: Int? = null,
    val mentioned: Boolean = false,
    val peer: Int? = null, // 对端用户 id
)
