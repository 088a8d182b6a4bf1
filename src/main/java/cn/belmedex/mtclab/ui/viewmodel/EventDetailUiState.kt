package cn.belmedex.mtclab.ui.viewmodel

import cn.belmedex.mtclab.data.model.CalendarEvent

/** Legacy calendar event detail: the event, edit/save flags, and the delete dialog and result. */
data class EventDetailUiState(
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val event: CalendarEvent? = null,
    val isEditing: Boolean = false,
    val isSaving: Boolean = false,
    val saveError: String? = null,
    val showDeleteDialog: Boolean = false,
    val isDeleted: Boolean = false
)
