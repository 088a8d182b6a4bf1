package cn.belmedex.mtclab.chat

/**
 * When not passed, active is true while online is false.
 */
data class ChatUser(val id: Int = 0,
                    val name: String = "",
                    val username: String = "",
                    val avatar: String = "",
                    val online: Boolean = false,
                    val seen: Long = 0,
                    val active: Boolean = true)
