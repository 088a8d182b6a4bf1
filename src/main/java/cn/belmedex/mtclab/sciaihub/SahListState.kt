/*
 * Immutable snapshot of the article list: loaded items, paging position, busy flags, last error
 * and active filters.
 */
package cn.belmedex.mtclab.sciaihub

data class SahListState(
    val items: List<SahArticle> = emptyList(),
    val page: Int = 0,
    val hasNext: Boolean = true,
    val total: Int = 0,
    val loading: Boolean = false,
    val refreshing: Boolean = false,
    val error: String? = null,
    val journal: Int? = null,
    val q: String = "",
    val aiOnly: Boolean = false
)
