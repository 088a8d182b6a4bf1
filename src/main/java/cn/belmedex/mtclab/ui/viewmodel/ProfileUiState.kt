/*
 * Immutable profile-screen state: loading and error, the user, this week's attendance, and update
 * progress with a success flag.
 */
package cn.belmedex.mtclab.ui.viewmodel

import cn.belmedex.mtclab.data.api.AttendanceRecord
import cn.belmedex.mtclab.data.model.User

data class ProfileUiState(
    val loading: Boolean = false,
    val error: String? = null,
    val user: User? = null,
    val currentWeekAttendance: AttendanceRecord? = null,
    val updating: Boolean = false,
    val updateSuccess: Boolean = false
)
