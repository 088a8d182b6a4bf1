/*
 * Immutable snapshot of a paper library view and its search settings.
 */
package cn.belmedex.mtclab.wenxian

/**
 * Defaults start in loading state, sorted by "added".
 */
data class WxLibState(
    val st: WxState? = null,
    val papers: List<WxPaper> = emptyList(),
    val scope: String = "",
    val filter: String = "",
    val sort: String = "added",
    val q: String = "",
    val loading: Boolean = true,
    val error: String? = null,
    val busy: String? = null,
)
