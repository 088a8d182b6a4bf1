/*
 * Holds the state of a paged task list and of one task's detail view, and fetches or changes tasks
 * through MainRepository in viewModelScope coroutines. Each action sets a busy flag, awaits a
 * Resource, then copies the data or the error message into one of two StateFlows; Loading results
 * are ignored. List loads keep one Job, so a refresh can cancel a running page and restart from
 * page 1. Changing the filter or the pending-only switch always starts such a refresh.
 */
package cn.belmedex.mtclab.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.belmedex.mtclab.data.repository.MainRepository
import cn.belmedex.mtclab.util.Resource
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class TaskViewModel @Inject constructor(
    private val mainRepository: MainRepository
) : ViewModel() {

    private val _listState = MutableStateFlow(TaskListUiState())
    val listState: StateFlow<TaskListUiState> = _listState.asStateFlow()

    private val _detailState = MutableStateFlow(TaskDetailUiState())
    val detailState: StateFlow<TaskDetailUiState> = _detailState.asStateFlow()

    /**
     * Only list loads are tracked here, so a refresh can cancel a page request that is still
     * running; detail actions are launched without a Job.
     */
    private var loadJob: Job? = null

    /**
     * Fetches the first page as soon as the view model is created.
     */
    init {
        loadTasks()
    }

    /**
     * Loads the next page, or with refresh starts again from page 1 and replaces the list; after
     * each success currentPage holds the page the next call will request.
     */
    fun loadTasks(refresh: Boolean = false) {
        if (refresh) {
            loadJob?.cancel()
            // Resetting before the snapshot below lets the hasMore guard pass, and makes the
            // spinner logic treat the load as a first-page load.
            _listState.value = _listState.value.copy(currentPage = 1, hasMore = true)
        }
        val currentState = _listState.value
        if (!currentState.hasMore && !refresh) return
        // Without refresh, a call made while a page is still loading is dropped, so the same page
        // is not fetched twice.
        if (!refresh && loadJob?.isActive == true) return

        loadJob = viewModelScope.launch {
            _listState.value = _listState.value.copy(
                isRefreshing = currentState.currentPage == 1,
                isLoadingMore = currentState.currentPage > 1,
                error = null
            )

            val page = if (refresh) 1 else currentState.currentPage
            // The pending-only switch takes priority, and selectedState is only sent with the
            // plain task query.
            val result = if (currentState.showPendingOnly) {
                mainRepository.getPendingTasks(page)
            } else {
                mainRepository.getTasks(page, currentState.selectedState)
            }

            when (result) {
                is Resource.Success -> {
                    // New items are appended to the list captured before the request. For example,
                    // with 20 tasks loaded and currentPage 2, a page of 20 gives 40 tasks and
                    // currentPage 3, while a page of 7 gives 27 tasks and stops further loads.
                    val newList = result.data ?: emptyList()
                    _listState.value = _listState.value.copy(
                        isRefreshing = false,
                        isLoadingMore = false,
                        tasks = if (refresh || currentState.currentPage == 1) newList
                               else currentState.tasks + newList,
                        currentPage = if (refresh) 2 else currentState.currentPage + 1,
                        // A full page of 20 means more pages may follow
                        hasMore = newList.size >= 20
                    )
                }
                is Resource.Error -> {
                    // currentPage is left unchanged, so the next call asks for the same page
                    // again.
                    _listState.value = _listState.value.copy(
                        isRefreshing = false,
                        isLoadingMore = false,
                        error = result.message
                    )
                }
                is Resource.Loading -> { }
            }
        }
    }

    /**
     * A null state is passed to getTasks as it is; changing the filter drops the loaded pages
     * through a refresh.
     */
    fun setSelectedState(state: Int?) {
        _listState.value = _listState.value.copy(selectedState = state)
        loadTasks(refresh = true)
    }

    fun togglePendingOnly() {
        _listState.value = _listState.value.copy(showPendingOnly = !_listState.value.showPendingOnly)
        loadTasks(refresh = true)
    }

    /**
     * No Job is kept for this call, so overlapping calls each write their result in the order they
     * finish.
     */
    fun loadTaskDetail(id: Int) {
        viewModelScope.launch {
            _detailState.value = _detailState.value.copy(isLoading = true, loadError = null)
            when (val result = mainRepository.getTask(id)) {
                is Resource.Success -> {
                    _detailState.value = _detailState.value.copy(
                        isLoading = false,
                        task = result.data
                    )
                }
                is Resource.Error -> {
                    _detailState.value = _detailState.value.copy(
                        isLoading = false,
                        loadError = result.message
                    )
                }
                is Resource.Loading -> { }
            }
        }
    }

    /**
     * Clears any earlier save error, so a failed action's message does not carry over into the
     * other mode.
     */
    fun toggleEditMode() {
        _detailState.value = _detailState.value.copy(
            isEditing = !_detailState.value.isEditing,
            actionError = null
        )
    }

    fun updateTask(id: Int, title: String, body: String, endTime: String, result: String) {
        viewModelScope.launch {
            _detailState.value = _detailState.value.copy(isSaving = true, actionError = null)
            // Title and body are always sent; a blank end time or result is left out of the
            // request instead of being sent empty.
            val params = mutableMapOf<String, String>(
                "title" to title,
                "body" to body
            )
            if (endTime.isNotBlank()) params["end_time"] = endTime
            if (result.isNotBlank()) params["result"] = result

            when (val res = mainRepository.updateTask(id, params)) {
                is Resource.Success -> {
                    _detailState.value = _detailState.value.copy(
                        isSaving = false,
                        task = res.data,
                        isEditing = false
                    )
                }
                is Resource.Error -> {
                    _detailState.value = _detailState.value.copy(
                        isSaving = false,
                        actionError = res.message
                    )
                }
                is Resource.Loading -> { }
            }
        }
    }

    fun completeTask(id: Int, result: String) {
        viewModelScope.launch {
            _detailState.value = _detailState.value.copy(isSaving = true, actionError = null)
            // Uses the same isSaving and actionError fields as update and delete, so the UI shows
            // one busy and error state for all three actions.
            when (val res = mainRepository.completeTask(id, result)) {
                is Resource.Success -> {
                    _detailState.value = _detailState.value.copy(
                        isSaving = false,
                        task = res.data,
                        isEditing = false
                    )
                }
                is Resource.Error -> {
                    _detailState.value = _detailState.value.copy(
                        isSaving = false,
                        actionError = res.message
                    )
                }
                is Resource.Loading -> { }
            }
        }
    }

    fun showDeleteDialog() {
        _detailState.value = _detailState.value.copy(showDeleteConfirm = true)
    }

    fun hideDeleteDialog() {
        _detailState.value = _detailState.value.copy(showDeleteConfirm = false)
    }

    /**
     * On failure the confirm dialog stays open with actionError set; only a success closes it and
     * sets isDeleted for the UI to react to.
     */
    fun deleteTask(id: Int) {
        viewModelScope.launch {
            _detailState.value = _detailState.value.copy(isSaving = true, actionError = null)
            when (val res = mainRepository.deleteTask(id)) {
                is Resource.Success -> {
                    _detailState.value = _detailState.value.copy(
                        isSaving = false,
                        showDeleteConfirm = false,
                        isDeleted = true
                    )
                }
                is Resource.Error -> {
                    _detailState.value = _detailState.value.copy(
                        isSaving = false,
                        actionError = res.message
                    )
                }
                is Resource.Loading -> { }
            }
        }
    }
}
