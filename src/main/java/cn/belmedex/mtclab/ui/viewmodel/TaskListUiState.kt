/*
 * Immutable state for a paged task list, with separate refresh and load-more flags, an optional
 * state filter and a pending-only toggle.
 */
package cn.belmedex.mtclab.ui.viewmodel

import cn.belmedex.mtclab.data.model.Task

data class TaskListUiState(
    val isRefreshing: Boolean = false,
    val isLoadingMore: Boolean = false,
    val error: String? = null,
    val tasks: List<Task> = emptyList(),
    val selectedState: Int? = null,  // null表示不筛选
    val currentPage: Int = 1,
    val hasMore: Boolean = true,
    val showPendingOnly: Boolean = false // 默认显示所有任务
)
