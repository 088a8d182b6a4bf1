package cn.belmedex.mtclab.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.belmedex.mtclab.data.model.DashboardStats
import cn.belmedex.mtclab.data.model.RecentActivity
import cn.belmedex.mtclab.data.model.User
import cn.belmedex.mtclab.data.repository.DataStoreRepository
import cn.belmedex.mtclab.data.repository.MainRepository
import cn.belmedex.mtclab.util.Resource
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** What the home dashboard shows from ApiService: stats, the notice badge and recent activity. */
data class HomeUiState(
    val loading: Boolean = false,
    val error: String? = null,
    val stats: DashboardStats? = null,
    val noticeUnread: Int = 0,
    val activities: List<RecentActivity> = emptyList(),
    val hasMore: Boolean = true,
    val loadingMore: Boolean = false
)

/**
 * Home dashboard: `dashboard/stats/`, the unread notice count and `dashboard/activities/`
 * (limit/offset paging, [PAGE] at a time). Loaded on creation and again on [refresh].
 */
@HiltViewModel
class HomeViewModel @Inject constructor(
    private val mainRepository: MainRepository,
    dataStoreRepository: DataStoreRepository
) : ViewModel() {

    val currentUser: Flow<User?> = dataStoreRepository.user

    private val _uiState = MutableStateFlow(HomeUiState())
    val uiState: StateFlow<HomeUiState> = _uiState.asStateFlow()

    init {
        refresh()
    }

    /** Reloads stats, the unread count and the first page of activities. */
    fun refresh() {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(loading = true, error = null)
            val stats = mainRepository.getDashboardStats()
            val unread = mainRepository.getUnreadNoticeCount()
            val acts = mainRepository.getRecentActivities(PAGE, 0)
            val list = (acts as? Resource.Success)?.data ?: _uiState.value.activities
            _uiState.value = _uiState.value.copy(
                loading = false,
                // Only a failed stats load counts as an error; the rest keep what they had.
                error = (stats as? Resource.Error)?.message,
                stats = (stats as? Resource.Success)?.data ?: _uiState.value.stats,
                noticeUnread = (unread as? Resource.Success)?.data ?: _uiState.value.noticeUnread,
                activities = list,
                hasMore = if (acts is Resource.Success) (acts.data?.size ?: 0) >= PAGE else _uiState.value.hasMore
            )
        }
    }

    /** Appends the next page of activities, unless one is loading or none are left. */
    fun loadMoreActivities() {
        val s = _uiState.value
        if (s.loadingMore || !s.hasMore) return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(loadingMore = true)
            when (val r = mainRepository.getRecentActivities(PAGE, s.activities.size)) {
                is Resource.Success -> {
                    val page = r.data ?: emptyList()
                    _uiState.value = _uiState.value.copy(
                        loadingMore = false,
                        activities = _uiState.value.activities + page,
                        hasMore = page.size >= PAGE
                    )
                }
                else -> _uiState.value = _uiState.value.copy(loadingMore = false)
            }
        }
    }

    private companion object {
        const val PAGE = 10
    }
}
