/*
 * Immutable paper list state combining a search query and author or journal filters with paging,
 * where currentPage starts at 1 and hasMore starts true.
 */
package cn.belmedex.mtclab.ui.viewmodel

import cn.belmedex.mtclab.data.model.Paper

data class PaperListUiState(
    val isLoading: Boolean = false,
    val isLoadingMore: Boolean = false,
    val errorMessage: String? = null,
    val papers: List<Paper> = emptyList(),
    val searchQuery: String = "",
    val authorFilter: Int? = null,
    val authorFilterName: String? = null,
    val journalFilter: String? = null,
    val currentPage: Int = 1,
    val hasMore: Boolean = true,
    val totalCount: Int? = null,
)
