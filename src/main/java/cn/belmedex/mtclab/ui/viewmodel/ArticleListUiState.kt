/*
 * Paged article list state: initial and next-page loading flags, fetched articles and columns,
 * optional selected column, search text, and a page counter starting at 1 with a more-pages flag.
 */
package cn.belmedex.mtclab.ui.viewmodel

import cn.belmedex.mtclab.data.model.Article
import cn.belmedex.mtclab.data.model.ArticleColumn

data class ArticleListUiState(
    val isLoading: Boolean = false,
    val isLoadingMore: Boolean = false,
    val error: String? = null,
    val articles: List<Article> = emptyList(),
    val columns: List<ArticleColumn> = emptyList(),
    val selectedColumn: Int? = null,
    val searchQuery: String = "",
    val currentPage: Int = 1,
    val hasMore: Boolean = true
)
