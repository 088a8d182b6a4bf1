/*
 * Holds the UI state for an experiment list and for one experiment's detail as two StateFlows,
 * filled by MainRepository calls launched in viewModelScope. The list pages through either
 * theme-filtered experiments or the user's own, appending each page and tracking the next page
 * number and whether more remain; changing theme or mode restarts it through a refresh. The detail
 * side loads one experiment, submits comment replies and saves title and body edits, setting
 * success and error flags that the UI clears once shown. Every update copies the current state, so
 * fields an update doesn't name are kept.
 */
package cn.belmedex.mtclab.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import cn.belmedex.mtclab.data.repository.MainRepository
import cn.belmedex.mtclab.util.Resource

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@HiltViewModel
class ExperimentViewModel @Inject constructor(
    private val mainRepository: MainRepository
) : ViewModel() {

    // 实验列表状态
    private val _listState = MutableStateFlow(ExperimentListUiState())
    val listState: StateFlow<ExperimentListUiState> = _listState.asStateFlow()

    // 当前进行中的列表请求
    private var listJob: Job? = null

    // 实验详情状态
    private val _detailState = MutableStateFlow(ExperimentDetailUiState())
    val detailState: StateFlow<ExperimentDetailUiState> = _detailState.asStateFlow()

    /**
     * Themes and the first page are requested in parallel at construction.
     */
    init {
        // 初始加载主题和实验列表
        loadThemes()
        loadExperiments()
    }

    // 加载主题列表
    private fun loadThemes() {
        viewModelScope.launch {
            when (val result = mainRepository.getExperimentThemes()) {
                is Resource.Success -> {
                    // Copies the state as it is when the result arrives, so list fields written
                    // meanwhile by loadExperiments survive; an error leaves themes as they were.
                    _listState.value = _listState.value.copy(
                        themes = result.data ?: emptyList()
                    )
                }
                is Resource.Error -> {}
                else -> {}
            }
        }
    }

    // 加载实验列表
    fun loadExperiments(refresh: Boolean = false) {
        // Resetting paging before the snapshot below makes a refresh load page 1 and show the full
        // loading indicator.
        if (refresh) {
            _listState.value = _listState.value.copy(
                currentPage = 1,
                hasMore = true
            )
        }

        // The coroutine reads paging, mode, theme and the existing list from this snapshot, not
        // from state changed after the call.
        val state = _listState.value
        
        // 如果已经加载完所有数据且不是刷新操作，则不再加载
        if (!state.hasMore && !refresh) {
            return
        }

        // 非刷新时若已有请求在进行则不重复加载；刷新时取消旧请求
        if (!refresh && listJob?.isActive == true) {
            // Repeated non-refresh calls, such as several scroll triggers, are dropped while a
            // page is loading; a refresh instead cancels the running job so a stale page cannot
            // overwrite the new list.
            return
        }
        listJob?.cancel()
        
        listJob = viewModelScope.launch {
            // Page 1 uses isLoading and later pages isLoadingMore.
            _listState.value = _listState.value.copy(
                isLoading = state.currentPage == 1,
                isLoadingMore = state.currentPage > 1,
                error = null
            )
            
            val page = if (refresh) 1 else state.currentPage
            // In my-experiments mode the selected theme is not sent.
            val response = if (state.showMyExperiments) {
                mainRepository.getMyExperiments(page)
            } else {
                mainRepository.getExperiments(page, state.selectedTheme)
            }
            
            when (response) {
                is Resource.Success -> {
                    val experiments = response.data ?: emptyList()
                    // Page 1 replaces the list; for example, 40 loaded items plus a returned page
                    // of 15 gives 55.
                    val newExperiments = if (refresh || state.currentPage == 1) {
                        experiments
                    } else {
                        state.experiments + experiments
                    }
                    
                    // The page counter moves one past the page just loaded, 2 after a refresh.
                    // hasMore stays true only for a page of at least 20, so a page of 15 stops
                    // paging, while a full last page leads to one more request that returns
                    // nothing.
                    _listState.value = _listState.value.copy(
                        isLoading = false,
                        isLoadingMore = false,
                        experiments = newExperiments,
                        currentPage = if (refresh) 2 else state.currentPage + 1,
                        hasMore = experiments.size >= 20
                    )
                }
                is Resource.Error -> {
                    // The list and currentPage are left alone, so the next call retries the same
                    // page.
                    _listState.value = _listState.value.copy(
                        isLoading = false,
                        isLoadingMore = false,
                        error = response.message
                    )
                }
                else -> {}
            }
        }
    }

    // 设置选中的主题
    fun setSelectedTheme(themeId: Int?) {
        // A null themeId is passed on as no filter, and the list restarts from page 1.
        _listState.value = _listState.value.copy(selectedTheme = themeId)
        loadExperiments(true)
    }

    // 切换显示我的实验
    fun toggleMyExperiments() {
        _listState.value = _listState.value.copy(
            showMyExperiments = !_listState.value.showMyExperiments
        )
        loadExperiments(true)
    }

    // 加载实验详情
    fun loadExperimentDetail(id: Int, isReload: Boolean = false) {
        viewModelScope.launch {
            // A reload raises isReloading instead of isLoading, so the UI can keep showing the
            // experiment it has.
            if (isReload) {
                _detailState.value = _detailState.value.copy(isReloading = true, error = null)
            } else {
                _detailState.value = _detailState.value.copy(isLoading = true, error = null)
            }
            
            when (val result = mainRepository.getExperiment(id)) {
                is Resource.Success -> {
                    _detailState.value = _detailState.value.copy(
                        isLoading = false,
                        isReloading = false,
                        experiment = result.data
                    )
                }
                is Resource.Error -> {
                    _detailState.value = _detailState.value.copy(
                        isLoading = false,
                        isReloading = false,
                        error = result.message
                    )
                }
                else -> {}
            }
        }
    }

    // 添加回复
    fun createCommentReply(experimentId: Int, commentId: Int, content: String) {
        viewModelScope.launch {
            _detailState.value = _detailState.value.copy(
                isSubmittingReply = true,
                replyError = null,
                replySuccess = false
            )
            
            // experimentId is used only for the detail reload after success.
            when (val result = mainRepository.createExperimentCommentReply(commentId, content)) {
                is Resource.Success -> {
                    // The reload runs in its own coroutine with isReload true, after replySuccess
                    // is already set.
                    _detailState.value = _detailState.value.copy(
                        isSubmittingReply = false,
                        replySuccess = true
                    )
                    // 刷新实验详情以显示新回复
                    loadExperimentDetail(experimentId, true)
                }
                is Resource.Error -> {
                    _detailState.value = _detailState.value.copy(
                        isSubmittingReply = false,
                        replyError = result.message
                    )
                }
                else -> {}
            }
        }
    }

    /**
     * Resets the one-shot reply flags after the UI has reacted, so the same result isn't handled
     * twice.
     */
    fun clearReplyStatus() {
        _detailState.value = _detailState.value.copy(
            replySuccess = false,
            replyError = null
        )
    }

    // 切换编辑模式
    fun toggleEditMode() {
        // Clearing saveError here keeps an old failure from showing when edit mode is entered
        // again.
        _detailState.value = _detailState.value.copy(
            isEditing = !_detailState.value.isEditing,
            saveError = null
        )
    }

    // 保存编辑后的实验
    fun updateExperiment(id: Int, title: String, body: String) {
        viewModelScope.launch {
            _detailState.value = _detailState.value.copy(
                isSaving = true,
                saveError = null,
                saveSuccess = false
            )
            
            // The edit is sent as a map with the keys title and body.
            when (val result = mainRepository.updateExperiment(id, mutableMapOf("title" to title).apply {
                put("body", body)
            })) {
                is Resource.Success -> {
                    // The returned experiment replaces the shown one and edit mode ends; on error
                    // isEditing stays as it was so the user can retry.
                    _detailState.value = _detailState.value.copy(
                        isSaving = false,
                        isEditing = false,
                        experiment = result.data,
                        saveSuccess = true
                    )
                }
                is Resource.Error -> {
                    _detailState.value = _detailState.value.copy(
                        isSaving = false,
                        saveError = result.message
                    )
                }
                else -> {}
            }
        }
    }

    /**
     * Resets the one-shot save flags once the UI has shown them.
     */
    fun clearSaveStatus() {
        _detailState.value = _detailState.value.copy(
            saveSuccess = false,
            saveError = null
        )
    }
}
