/*
 * Describes one chat user's identity, avatar, presence and visibility, with nullable fields left
 * null when unset.
 */
package cn.belmedex.mtclab.chat

/**
 * Defaults make a user active and visible but offline; equality compares every field, not just id.
 */
data class ChatUser(val id: Int = 0,
                    val name: String = "",
                    val username: String = "",
                    val avatar: String = "",
                    val online: Boolean = false,
                    val seen: Long = 0,
                    val active: Boolean = true,
                    val visible: Boolean = true,
                    val hp: Int? = null,
                    val rank: Int? = null,
                    val lv: Int? = null,
                    val staff: Boolean = false,
                    val system: Boolean = false,
                    val master: Int? = null,
                    val status: String = "",
                    val signed: Boolean? = null)
