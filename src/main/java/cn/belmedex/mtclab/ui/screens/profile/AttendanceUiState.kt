/*
 * Holds the attendance screen's loading flag, error message, full record history and optional
 * current-week record.
 */
package cn.belmedex.mtclab.ui.screens.profile

import cn.belmedex.mtclab.data.api.AttendanceRecord

data class AttendanceUiState(
    val isLoading: Boolean = false,
    val error: String? = null,
    val records: List<AttendanceRecord> = emptyList(),
    val currentWeek: AttendanceRecord? = null,
)
