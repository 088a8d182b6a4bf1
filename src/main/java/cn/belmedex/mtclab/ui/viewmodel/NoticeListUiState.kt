package cn.belmedex.mtclab.ui.viewmodel

import cn.belmedex.mtclab.data.api.Notice

/** Notice list paging state: page 1 and hasMore true before the first load. */
data class NoticeListUiState(
    val isLoading: Boolean = false,
    val isLoadingMore: Boolean = false,
    val error: String? = null,
    val notices: List<Notice> = emptyList(),
    val currentPage: Int = 1,
    val hasMore: Boolean = true
)
