/*
 * A Hilt view model that backs a calendar screen and an event detail screen, each with its own
 * StateFlow. loadCalendarEvents fetches a wide date range from MainRepository and groups the
 * results by day into allCalendarEvents. From that cache it derives, in order, the filtered
 * per-day map, the flat filtered list, the selected day's events and the upcoming list.
 * Navigation, filter and search changes rebuild these views from the cache without a new fetch.
 * Create, update, delete and complete go through the repository, and each success reloads the full
 * range.
 */
package cn.belmedex.mtclab.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.belmedex.mtclab.data.model.CalendarEventSimple
import cn.belmedex.mtclab.data.repository.MainRepository
import cn.belmedex.mtclab.util.Resource
import dagger.hilt.android.lifecycle.HiltViewModel
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class CalendarViewModel @Inject constructor(
    private val mainRepository: MainRepository
) : ViewModel() {

    /**
     * Calendar state is kept apart from detailState, so loading or editing one event never
     * overwrites the calendar's fields.
     */
    private val _uiState = MutableStateFlow(CalendarUiState())
    val uiState: StateFlow<CalendarUiState> = _uiState.asStateFlow()

    private val _detailState = MutableStateFlow(EventDetailUiState())
    val detailState: StateFlow<EventDetailUiState> = _detailState.asStateFlow()

    /**
     * Formats the range bounds as ISO dates for getCalendarEvents.
     */
    private val dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")

    /**
     * The unfiltered events keyed by the day of their start time. It is the single source for
     * every derived list and is replaced whole on each successful load.
     */
    private var allCalendarEvents: Map<LocalDate, List<CalendarEventSimple>> = emptyMap()

    /**
     * Both loads run as separate coroutines, so the users may arrive before or after the events.
     * Each one changes only its own fields by copying the current state.
     */
    init {
        loadCalendarEvents()
        loadUsers()
    }

    /**
     * On an error or loading result, availableUsers keeps its current value.
     */
    private fun loadUsers() {
        viewModelScope.launch {
            when (val result = mainRepository.getUsers()) {
                is Resource.Success -> _uiState.value = _uiState.value.copy(availableUsers = result.data ?: emptyList())
                is Resource.Error -> {}
                is Resource.Loading -> {}
            }
        }
    }

    /**
     * The offset may be negative or span years. For example, -13 steps back one year and one
     * month. The new month's day 1 becomes the selected date. No fetch happens, because the cached
     * range already covers several years.
     */
    fun navigateMonth(offset: Int) {
        val current = _uiState.value.currentYearMonth
        val newYearMonth = current.plusMonths(offset.toLong())
        _uiState.value = _uiState.value.copy(currentYearMonth = newYearMonth)
        
        val firstDayOfMonth = newYearMonth.atDay(1)
        loadSelectedDayEvents(firstDayOfMonth)
        _uiState.value = _uiState.value.copy(selectedDate = firstDayOfMonth)
    }

    /**
     * A month change triggers a full reload, which also refreshes the selected day once it
     * completes. Within the same month, only the selected day is reread from the cache.
     */
    fun navigateToToday() {
        val today = LocalDate.now()
        val todayYearMonth = YearMonth.from(today)
        val isSameMonth = todayYearMonth == _uiState.value.currentYearMonth
        
        _uiState.value = _uiState.value.copy(
            currentYearMonth = todayYearMonth,
            selectedDate = today
        )
        
        if (!isSameMonth) {
            loadCalendarEvents()
        } else {
            loadSelectedDayEvents(today)
        }
    }

    /**
     * The lookup uses the filtered map, so the selected day's list honours the current status
     * filter and search text.
     */
    fun selectDate(date: LocalDate) {
        _uiState.value = _uiState.value.copy(selectedDate = date)
        loadSelectedDayEvents(date)
    }

    /**
     * A null filter means every status. applyFilterToEvents must run first, because
     * loadSelectedDayEvents reads the calendarEvents map that it produces.
     */
    fun setStatusFilter(filter: String?) {
        _uiState.value = _uiState.value.copy(statusFilter = filter)
        applyFilterToEvents()
        loadSelectedDayEvents(_uiState.value.selectedDate)
        updateUpcomingEvents()
    }

    /**
     * The upcoming list is not rebuilt here, because updateUpcomingEvents does not use the search
     * text.
     */
    fun setSearchQuery(query: String) {
        _uiState.value = _uiState.value.copy(searchQuery = query)
        applyFilterToEvents()
        loadSelectedDayEvents(_uiState.value.selectedDate)
    }

    fun loadCalendarEvents() {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)

            // Fetch from the start of the year three years back to the end of next year
            val today = LocalDate.now()
            // If today falls in year Y, the start is January 1 of Y-3.
            val startDate = today.minusYears(3).withDayOfYear(1).format(dateFormatter)
            // The end is December 31 of Y+1, so the range spans five calendar years.
            val endDate = today.plusYears(1).withMonth(12).withDayOfMonth(31).format(dateFormatter)

            when (val result = mainRepository.getCalendarEvents(startDate, endDate)) {
                is Resource.Success -> {
                    val eventsList = result.data ?: emptyList()
                    val eventsMap = mutableMapOf<LocalDate, MutableList<CalendarEventSimple>>()
                    
                    // Group events by the date part of their start time; unparseable dates are skipped
                    eventsList.forEach { event ->
                        val startTime = event.startTime
                        // Events with a null start time never enter the cache.
                        if (startTime != null) {
                            try {
                                // Takes the YYYY-MM-DD prefix of a timestamp such as
                                // YYYY-MM-DDThh:mm:ss. A shorter or non-ISO value throws and the
                                // event is dropped silently.
                                val date = LocalDate.parse(startTime.take(10))
                                val list = eventsMap.getOrPut(date) { mutableListOf() }
                                list.add(event)
                            } catch (_: Exception) {
                            }
                        }
                    }
                    
                    // The cache is replaced before any derived view is rebuilt, so each of them
                    // sees the new data.
                    allCalendarEvents = eventsMap
                    _uiState.value = _uiState.value.copy(isLoading = false)
                    
                    // Order matters here: the selected day reads the filtered map, while the
                    // upcoming list reads the raw cache.
                    applyFilterToEvents()
                    loadSelectedDayEvents(_uiState.value.selectedDate)
                    updateUpcomingEvents()
                }
                is Resource.Error -> {
                    // On failure the cache and derived lists keep their previous contents; only
                    // the error message changes.
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        error = result.message
                    )
                }
                is Resource.Loading -> {}
            }
        }
    }

    /**
     * Rebuilds calendarEvents and allFilteredEvents from the cache. The search text is trimmed and
     * lowercased, then matched case-insensitively as a substring of the title. An empty query
     * matches every event.
     */
    private fun applyFilterToEvents() {
        val filter = _uiState.value.statusFilter
        val query = _uiState.value.searchQuery.trim().lowercase()
        
        val filtered = LinkedHashMap<LocalDate, List<CalendarEventSimple>>()
        val flatFiltered = mutableListOf<CalendarEventSimple>()
        
        // Days are visited newest first, so both the LinkedHashMap and the flat list run from
        // latest to earliest day. Within a day, events keep their server order.
        allCalendarEvents.toSortedMap(compareByDescending { it }).forEach { (date, events) ->
            val dayFiltered = events.filter { event ->
                val matchesStatus = filter == null || event.status == filter
                val matchesSearch = query.isEmpty() || 
                    event.title.lowercase().contains(query)
                
                matchesStatus && matchesSearch
            }
            
            // Days with no matches are left out, so looking one up yields null, which
            // loadSelectedDayEvents turns into an empty list.
            if (dayFiltered.isNotEmpty()) {
                filtered[date] = dayFiltered
                flatFiltered.addAll(dayFiltered)
            }
        }
        
        _uiState.value = _uiState.value.copy(
            calendarEvents = filtered,
            allFilteredEvents = flatFiltered
        )
    }

    /**
     * The lookup is synchronous, so isLoadingDayEvents is set false at once.
     */
    private fun loadSelectedDayEvents(date: LocalDate) {
        val events = _uiState.value.calendarEvents[date] ?: emptyList()
        _uiState.value = _uiState.value.copy(selectedDayEvents = events, isLoadingDayEvents = false)
    }

    /**
     * Collects "uncompleted" events from today through today plus 7, inclusive, which is eight
     * days. A status filter set to anything but "uncompleted" empties the list.
     */
    private fun updateUpcomingEvents() {
        val today = LocalDate.now()
        val nextWeek = today.plusDays(7)
        val currentFilter = _uiState.value.statusFilter
        
        val upcoming = mutableListOf<CalendarEventSimple>()
        
        allCalendarEvents.forEach { (date, events) ->
            if (!date.isBefore(today) && !date.isAfter(nextWeek)) {
                val dayFiltered = events.filter { event ->
                    event.status == "uncompleted" && 
                    (currentFilter == null || currentFilter == "uncompleted")
                }
                upcoming.addAll(dayFiltered)
            }
        }
        
        // Start times are compared as strings, which matches time order when they share one ISO
        // format. Every cached event has a non-null start time.
        upcoming.sortBy { it.startTime }
        _uiState.value = _uiState.value.copy(upcomingEvents = upcoming)
    }

    /**
     * Clears any earlier saveError so a reopened dialog starts clean.
     */
    fun showCreateDialog() {
        _uiState.value = _uiState.value.copy(saveError = null, showCreateDialog = true)
    }

    fun hideCreateDialog() {
        _uiState.value = _uiState.value.copy(saveError = null, showCreateDialog = false)
    }

    /**
     * A blank description and an empty participant list are left out of the request body. On
     * success the dialog closes and the range reloads. On error the dialog stays open and shows
     * saveError.
     */
    fun createEvent(title: String, description: String, startTime: String, endTime: String, participantIds: List<Int>) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isSaving = true, saveError = null)

            val requestBody = mutableMapOf<String, Any?>(
                "title" to title,
                "start_time" to startTime,
                "end_time" to endTime
            )
            if (description.isNotBlank()) {
                requestBody["description"] = description
            }
            if (participantIds.isNotEmpty()) {
                requestBody["participant_ids"] = participantIds
            }

            when (val result = mainRepository.createEvent(requestBody)) {
                is Resource.Success -> {
                    _uiState.value = _uiState.value.copy(isSaving = false, showCreateDialog = false)
                    loadCalendarEvents()
                }
                is Resource.Error -> {
                    _uiState.value = _uiState.value.copy(isSaving = false, saveError = result.message)
                }
                is Resource.Loading -> {}
            }
        }
    }

    /**
     * Each state is built fresh rather than copied, so editing, dialog and deletion flags from a
     * previously shown event are reset.
     */
    fun loadEventDetail(id: Int) {
        viewModelScope.launch {
            _detailState.value = EventDetailUiState(isLoading = true)
            
            when (val result = mainRepository.getEvent(id)) {
                is Resource.Success -> {
                    _detailState.value = EventDetailUiState(event = result.data)
                }
                is Resource.Error -> {
                    _detailState.value = EventDetailUiState(errorMessage = result.message)
                }
                is Resource.Loading -> {}
            }
        }
    }

    /**
     * Entering or leaving edit mode also clears any earlier save error.
     */
    fun toggleEditMode() {
        _detailState.value = _detailState.value.copy(
            isEditing = !_detailState.value.isEditing,
            saveError = null
        )
    }

    /**
     * Unlike createEvent, participant_ids is always sent, even when empty. On success the returned
     * event replaces the shown one and edit mode ends.
     */
    fun updateEvent(id: Int, title: String, description: String, startTime: String, endTime: String, participantIds: List<Int> = emptyList()) {
        viewModelScope.launch {
            _detailState.value = _detailState.value.copy(isSaving = true, saveError = null)

            val requestBody = mutableMapOf<String, Any?>(
                "title" to title,
                "start_time" to startTime,
                "end_time" to endTime
            )
            if (description.isNotBlank()) {
                requestBody["description"] = description
            }
            // With the default emptyList, this sends an empty participant list.
            requestBody["participant_ids"] = participantIds

            when (val result = mainRepository.updateEvent(id, requestBody)) {
                is Resource.Success -> {
                    _detailState.value = _detailState.value.copy(
                        event = result.data,
                        isSaving = false,
                        isEditing = false
                    )
                    loadCalendarEvents()
                }
                is Resource.Error -> {
                    _detailState.value = _detailState.value.copy(isSaving = false, saveError = result.message)
                }
                is Resource.Loading -> {}
            }
        }
    }

    fun showDeleteDialog() {
        _detailState.value = _detailState.value.copy(showDeleteDialog = true)
    }

    fun hideDeleteDialog() {
        _detailState.value = _detailState.value.copy(showDeleteDialog = false)
    }

    /**
     * On success isDeleted is set for the screen to react to. The event field itself is left as it
     * was.
     */
    fun deleteEvent(id: Int) {
        viewModelScope.launch {
            _detailState.value = _detailState.value.copy(isSaving = true, saveError = null)

            when (val result = mainRepository.deleteEvent(id)) {
                is Resource.Success -> {
                    _detailState.value = _detailState.value.copy(
                        isSaving = false,
                        isDeleted = true,
                        showDeleteDialog = false
                    )
                    loadCalendarEvents()
                }
                is Resource.Error -> {
                    _detailState.value = _detailState.value.copy(isSaving = false, saveError = result.message)
                }
                is Resource.Loading -> {}
            }
        }
    }

    fun completeEvent(id: Int) {
        viewModelScope.launch {
            _detailState.value = _detailState.value.copy(isSaving = true, saveError = null)

            // The returned event replaces the shown one. The reload then lets its new status reach
            // the filters and the upcoming list.
            when (val result = mainRepository.completeEvent(id)) {
                is Resource.Success -> {
                    _detailState.value = _detailState.value.copy(
                        event = result.data,
                        isSaving = false
                    )
                    loadCalendarEvents()
                }
                is Resource.Error -> {
                    _detailState.value = _detailState.value.copy(isSaving = false, saveError = result.message)
                }
                is Resource.Loading -> {}
            }
        }
    }

    /**
     * Reloads the whole date range and rebuilds every derived list.
     */
    fun refresh() {
        loadCalendarEvents()
    }
}
