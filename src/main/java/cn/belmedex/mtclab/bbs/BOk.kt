package cn.belmedex.mtclab.bbs

/** 通用写操作返回 */
data class BOk(val ok: Boolean = false, val error: String? = null, val url: String? = null,
               val id: Int = 0, val pid: Int = 0, val draft: Boolean? = null, val on: Boolean? = null,
               val n: Int = 0, val reactions: List<BReaction>? = null, val mine: List<String>? = null,
               val solved: Boolean? = null, val pinned: Boolean? = null, val featured: Boolean? = null)
