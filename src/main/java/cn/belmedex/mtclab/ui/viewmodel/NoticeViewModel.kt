package cn.belmedex.mtclab.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.belmedex.mtclab.data.api.Notice
import cn.belmedex.mtclab.data.repository.MainRepository
import cn.belmedex.mtclab.util.Resource
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Notice list: pages of 20, mark read / unread, mark all read and delete. Each change is applied
 * to the shown list only after the server accepts it.
 */
@HiltViewModel
class NoticeViewModel @Inject constructor(
    private val mainRepository: MainRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(NoticeListUiState())
    val uiState: StateFlow<NoticeListUiState> = _uiState.asStateFlow()

    init {
        loadNotices(refresh = true)
    }

    /** refresh restarts from page 1; otherwise the next page is appended while hasMore holds. */
    fun loadNotices(refresh: Boolean = false) {
        if (refresh) _uiState.value = _uiState.value.copy(currentPage = 1, hasMore = true)
        val s = _uiState.value
        if (!s.hasMore && !refresh) return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(
                isLoading = s.currentPage == 1,
                isLoadingMore = s.currentPage > 1,
                error = null
            )
            when (val r = mainRepository.getNotices(s.currentPage)) {
                is Resource.Success -> {
                    val page = r.data ?: emptyList()
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        isLoadingMore = false,
                        notices = if (s.currentPage == 1) page else s.notices + page,
                        currentPage = s.currentPage + 1,
                        hasMore = page.size >= 20
                    )
                }
                is Resource.Error -> _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    isLoadingMore = false,
                    error = r.message
                )
                is Resource.Loading -> {}
            }
        }
    }

    fun markAsRead(id: Int) {
        viewModelScope.launch {
            if (mainRepository.markNoticeRead(id) is Resource.Success) setRead(id, true)
        }
    }

    /** Flips the notice between read and unread. */
    fun toggleReadState(notice: Notice) {
        viewModelScope.launch {
            val r = if (notice.isRead) mainRepository.markNoticeUnread(notice.id) else mainRepository.markNoticeRead(notice.id)
            when (r) {
                is Resource.Success -> setRead(notice.id, !notice.isRead)
                is Resource.Error -> _uiState.value = _uiState.value.copy(error = r.message)
                is Resource.Loading -> {}
            }
        }
    }

    fun markAllAsRead() {
        viewModelScope.launch {
            when (val r = mainRepository.markAllNoticesRead()) {
                is Resource.Success -> _uiState.value = _uiState.value.copy(
                    notices = _uiState.value.notices.map { it.copy(isRead = true) }
                )
                is Resource.Error -> _uiState.value = _uiState.value.copy(error = r.message)
                is Resource.Loading -> {}
            }
        }
    }

    fun deleteNotice(id: Int) {
        viewModelScope.launch {
            when (val r = mainRepository.deleteNotice(id)) {
                is Resource.Success -> _uiState.value = _uiState.value.copy(
                    notices = _uiState.value.notices.filter { it.id != id }
                )
                is Resource.Error -> _uiState.value = _uiState.value.copy(error = r.message)
                is Resource.Loading -> {}
            }
        }
    }

    private fun setRead(id: Int, read: Boolean) {
        _uiState.value = _uiState.value.copy(
            notices = _uiState.value.notices.map { if (it.id == id) it.copy(isRead = read) else it }
        )
    }
}
