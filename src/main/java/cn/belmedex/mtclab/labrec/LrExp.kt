package cn.belmedex.mtclab.labrec

// ── 实验详情数据 ────────────────
data class LrExp(
    val id: Int,
    val title: String,
    val start: String,
    val end: String,
    val summary: String?,
    val summary_fmt: String?,
    val owner: LrUser?,
    val mine: Boolean?,
    val n_subs: Int?,
    val n_files: Int?,
    val covers: List<String>?,
    val subs: List<LrSub>?
)
