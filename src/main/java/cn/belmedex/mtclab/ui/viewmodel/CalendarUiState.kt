/*
 * Immutable snapshot of the calendar screen: the selected month and day, events grouped by date,
 * filter and search inputs, and separate loading, saving and error flags for each kind of work.
 */
package cn.belmedex.mtclab.ui.viewmodel

import cn.belmedex.mtclab.data.model.CalendarEvent
import cn.belmedex.mtclab.data.model.CalendarEventSimple
import cn.belmedex.mtclab.data.model.UserBasic
import java.time.LocalDate
import java.time.YearMonth

/**
 * When no values are given, the month and day come from the system clock at the moment the
 * instance is built; every list and map starts empty, the search query starts blank, and all flags
 * start false.
 */
data class CalendarUiState(
    val isLoading: Boolean = false,
    val error: String? = null,

    val currentYearMonth: YearMonth = YearMonth.now(),
    val selectedDate: LocalDate = LocalDate.now(),

    val calendarEvents: Map<LocalDate, List<CalendarEventSimple>> = emptyMap(),

    val selectedDayEvents: List<CalendarEventSimple> = emptyList(),
    val isLoadingDayEvents: Boolean = false,

    val upcomingEvents: List<CalendarEventSimple> = emptyList(),

    val allFilteredEvents: List<CalendarEventSimple> = emptyList(),

    val allEvents: List<CalendarEvent> = emptyList(),
    val isSaving: Boolean = false,
    val saveError: String? = null,

    val showCreateDialog: Boolean = false,
    val statusFilter: String? = null,

    val searchQuery: String = "",

    val availableUsers: List<UserBasic> = emptyList(),
)
