package cn.belmedex.mtclab.bbs

// Reaction
data class BReaction(
    val e: String = "", val n: Int = 0,
    val who: String? = null,
)
