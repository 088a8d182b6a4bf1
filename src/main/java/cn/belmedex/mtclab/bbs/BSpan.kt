package cn.belmedex.mtclab.bbs

// ───────── data classes ─────────

/** 单段文本：每段只带自己的文本与样式。 */
data class BSpan(
    val x: String = "", val b: Int? = null, val i: Int? = null,
    val u: Int? = null, val s: Int? = null, val c: Int? = null,
    val k: Int? = null, val a: String? = null, val m: Int? = null
)
