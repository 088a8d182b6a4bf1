package cn.belmedex.mtclab.labrec

/** 首页 UI 状态。 */
data class LrHomeState(
    val st: LrState? = null,
    val owner: String = "mine",
    val q: String = "",
    val exps: List<LrExp> = emptyList(),
    val loading: Boolean = true,
    val error: String? = null,
    val files: List<LrFile>? = null,
    val filesExp: Int? = null,
    val kind: String = "",
    val shared: List<LrSub>? = null,
)
