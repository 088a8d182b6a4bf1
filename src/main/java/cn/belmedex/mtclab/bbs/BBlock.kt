package cn.belmedex.mtclab.bbs

/** One block (paragraph / heading / image / code / quote). Flat struct, fields by [t]. */
data class BBlock(
    // block type
    val t: String = "p",
    // inline spans
    val s: List<BSpan>? = null,
    // heading level
    val l: Int? = null,
    // child blocks
    val b: List<BBlock>? = null,
    val lang: String? = null,
    val text: String? = null,
    // ordered list flag
    val o: Boolean? = null,
    val start: Int? = null,
    val items: List<List<BBlock>>? = null,
    val rows: List<BRow>? = null,
    val src: String? = null,
    val alt: String? = null,
    val href: String? = null,
    val name: String? = null,
    val size: String? = null,
    val sum: List<BSpan>? = null,
)
