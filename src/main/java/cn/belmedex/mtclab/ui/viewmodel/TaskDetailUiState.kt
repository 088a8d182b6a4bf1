/*
 * Immutable state for one task's screen, keeping load failures apart from edit, save and delete
 * failures, plus deletion confirmation and completion flags.
 */
package cn.belmedex.mtclab.ui.viewmodel

import cn.belmedex.mtclab.data.model.Task

data class TaskDetailUiState(
    val isLoading: Boolean = false,
    val loadError: String? = null,
    val task: Task? = null,
    val isEditing: Boolean = false,
    val isSaving: Boolean = false,
    val actionError: String? = null,
    val showDeleteConfirm: Boolean = false,
    val isDeleted: Boolean = false
)
