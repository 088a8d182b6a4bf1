package cn.belmedex.mtclab.bbs

/** Badge placard on a profile / post header. */
data class BBadge(
    val key: String = "",
    val name: String = "",
    val desc: String? = null,
    val on: Boolean = false,
)
