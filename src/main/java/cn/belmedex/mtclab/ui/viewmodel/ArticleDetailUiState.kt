/*
 * Detail screen snapshot: loading and liking flags, an error message, and the loaded article, if
 * any.
 */
package cn.belmedex.mtclab.ui.viewmodel

import cn.belmedex.mtclab.data.model.Article

data class ArticleDetailUiState(
    val isLoading: Boolean = false,
    val error: String? = null,
    val article: Article? = null,
    val isLiking: Boolean = false
)
