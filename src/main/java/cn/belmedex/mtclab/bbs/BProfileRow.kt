package cn.belmedex.mtclab.bbs

// 帖子公共形
data class BProfileRow(
    val id: Int = 0, val title: String? = null, val kind: String? = null,
    val excerpt: String? = null,
    val author: BUser? = null, val category: BCategory? = null,
    val replies: Int = 0, val likes: Int = 0, val views: Int = 0,
    val created: Long = 0, val active: Long = 0,
    val solved: Boolean = false, val featured: Boolean = false, val pinned: Boolean = false,
    val tags: List<String>? = null, val cover: String? = null,
    val post: Int = 0, val floor: Int = 0, val text: String? = null,
    val name: String? = null, val avatar: String? = null, val bot: Boolean? = null,
)
