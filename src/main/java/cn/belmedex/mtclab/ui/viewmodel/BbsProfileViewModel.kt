/*
 * Drives a profile screen: load fetches one page of the current tab for uid via repo.call into one
 * state flow, replacing rows on page 1 and appending afterwards. setTab clears the list and
 * restarts at page 1, cancelling any running load. follow toggles following and patches the
 * follower count, sending failures to toast.
 */
package cn.belmedex.mtclab.ui.viewmodel

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import cn.belmedex.mtclab.bbs.BbsRepository
import cn.belmedex.mtclab.bbs.BbsResult
import cn.belmedex.mtclab.chat.ChatRepository

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/** 个人资料：资料头 + 分页列表，切换 Tab 时从第一页重新加载 */
@HiltViewModel
class BbsProfileViewModel @Inject constructor(
    val repo: BbsRepository,
    private val chatRepo: ChatRepository,
    handle: SavedStateHandle,
) : ViewModel() {
    /**
     * Falls back to 0 when no uid was saved.
     */
    val uid: Int = handle.get<Int>("uid") ?: 0

    private val _state = MutableStateFlow(BbsProfileState())
    val state: StateFlow<BbsProfileState> = _state
    val toast = MutableStateFlow<String?>(null)
    private var job: Job? = null

    init { load(1) }

    fun setTab(t: String) {
        if (t == _state.value.tab) return
        // Clears the old tab's rows before page 1 of the new tab arrives.
        _state.update { it.copy(tab = t, rows = emptyList(), page = 0, hasNext = false) }
        load(1)
    }

    fun load(page: Int) {
        // Page 1 always proceeds and cancels a running load; later pages are skipped while one
        // runs or when hasNext is false.
        if (page > 1 && (job?.isActive == true || !_state.value.hasNext)) return
        job?.cancel()
        _state.update { it.copy(loading = true, error = null) }
        job = viewModelScope.launch {
            when (val r = repo.call { profile(uid, _state.value.tab, page) }) {
                is BbsResult.Ok -> _state.update {
                    // Keeps the previous user when the response omits it; null rows count as
                    // empty.
                    it.copy(
                        user = r.data.user ?: it.user,
                        rows = if (page == 1) r.data.rows ?: emptyList()
                               else it.rows + (r.data.rows ?: emptyList()),
                        page = r.data.page, hasNext = r.data.has_next, loading = false,
                    )
                }
                is BbsResult.Err -> _state.update { it.copy(loading = false, error = r.msg) }
            }
        }
    }

    fun follow() {
        viewModelScope.launch {
            when (val r = repo.call { toggleAction(this, "follow", uid) }) {
                is BbsResult.Ok -> _state.update {
                    // A null user stays null; following is true only when on is true, and
                    // followers takes n.
                    it.copy(user = it.user?.copy(
                        following = r.data.on == true,
                        stats = it.user.stats?.copy(followers = r.data.n),
                    ))
                }
                is BbsResult.Err -> toast.value = r.msg
            }
        }
    }

    /** 打开与该用户的私聊；失败时返回 null */
    suspend fun openDirect(): Int? = runCatching { chatRepo.openDirect(uid) }.getOrNull()
}
