package cn.belmedex.mtclab.bbs

// UserProfile 用户主页
data class BProfileUser(
    val id: Int = 0, val name: String? = null, val avatar: String? = null, val bot: Boolean? = null,
    val username: String? = null, val joined: String? = null, val active: Boolean = true,
    val is_me: Boolean = false, val following: Boolean = false,
    val stats: BUserStats? = null,
    val badges: List<BBadge>? = null,
)
