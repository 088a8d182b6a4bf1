/*
 * Drives the article detail screen through one state flow plus a separate toast flow. open fetches
 * an article by id from the repository and replaces the whole state. regenerate asks the
 * repository for a new AI review of the article already loaded, so it must follow a successful
 * open.
 */
package cn.belmedex.mtclab.sciaihub

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class SahDetailViewModel @Inject constructor(val repo: SahRepository) : ViewModel() {
    private val _state = MutableStateFlow(SahDetailState())
    val state: StateFlow<SahDetailState> = _state
    val toast = MutableStateFlow<String?>(null)
    private var openJob: Job? = null

    fun open(id: Int) {
        // 已打开同一篇就跳过
        if (_state.value.a?.id == id) return
        // The state is reset and the earlier fetch is cancelled before launching, so a slower
        // response for a previous id cannot overwrite this one.
        _state.value = SahDetailState()
        openJob?.cancel()
        openJob = viewModelScope.launch {
            when (val r = repo.article(id)) {
                is SahResult.Ok -> _state.update { it.copy(loading = false, a = r.data) }
                is SahResult.Err -> _state.update { it.copy(loading = false, error = r.msg) }
            }
        }
    }

    fun regenerate() {
        // Regeneration needs a loaded article, and the generating flag drops repeat taps while a
        // request is in flight.
        val a = _state.value.a ?: return
        if (_state.value.generating) return
        _state.update { it.copy(generating = true) }
        viewModelScope.launch {
            when (val r = repo.regenerate(a.id)) {
                is SahResult.Ok -> {
                    // 有内容就地更新; 没内容就重取一次
                    if (r.data.isNotBlank()) {
                        // Updated in place with status "done" and ai_error cleared, which saves a
                        // second fetch.
                        _state.update { it.copy(a = a.copy(ai_status = "done", ai_review = r.data, ai_error = "")) }
                    } else (repo.article(a.id) as? SahResult.Ok)?.let { f -> _state.update { it.copy(a = f.data) } }
                    // A refetch that does not return Ok is ignored, so the old article stays on
                    // screen while the toast still reports success.
                    toast.value = "AI 点评已生成"
                }
                is SahResult.Err -> toast.value = r.msg
            }
            // This runs after both the Ok and the Err branch, so the flag is always cleared once
            // the request has returned.
            _state.update { it.copy(generating = false) }
        }
    }
}
