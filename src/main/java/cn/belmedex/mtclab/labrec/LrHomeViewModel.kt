/*
 * Keeps the lab-record home screen in one LrHomeState flow and fills it from LrRepository inside
 * viewModelScope. Setup gets a token and the stored state before the first load. After that,
 * changes to owner, query, file filters or the repository version start reloads. Experiment load
 * errors go to the state's error field, while file, shared and save errors go to toast.
 */
package cn.belmedex.mtclab.labrec

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class LrHomeViewModel @Inject constructor(val repo: LrRepository) : ViewModel() {
    private val _state = MutableStateFlow(LrHomeState())
    val state: StateFlow<LrHomeState> = _state

    val toast = MutableStateFlow<String?>(null)
    /**
     * Repository version at the last refresh. It starts at -1 so that onResume can tell whether
     * the data changed since then.
     */
    private var seen = -1L
    private var qJob: Job? = null
    private var rJob: Job? = null
    private var fJob: Job? = null

    init {
        viewModelScope.launch {
            // Awaited first, so state() and the first refresh run only after it returns.
            repo.ensureToken()
            val r = repo.state()
            if (r is LrResult.Ok) _state.update { it.copy(st = r.data) }
            refresh()
        }
    }

    fun onResume() {
        // Only when the version has moved does this refresh, and it does so quietly, without the
        // loading flag.
        if (repo.version != seen) refresh(quiet = true)
    }

    fun refresh(quiet: Boolean = false) {
        seen = repo.version
        if (!quiet) _state.update { it.copy(loading = true) }
        // A newer refresh replaces the pending one, so an older answer never overwrites a newer list.
        rJob?.cancel()
        rJob = viewModelScope.launch {
            // Owner and query are read once at launch, so edits made while the request runs wait
            // for the next refresh.
            val s = _state.value
            when (val r = repo.exps(s.owner, s.q)) {
                is LrResult.Ok -> _state.update { it.copy(exps = r.data, loading = false, error = null) }
                is LrResult.Err -> _state.update { it.copy(error = r.msg, loading = false) }
            }
            // reload the lists that have already been opened
            if (s.files != null) loadFiles()
            // A list that is still null was never opened and stays unloaded.
            if (s.shared != null) loadShared()
        }
    }

    fun setQuery(q: String) {
        _state.update { it.copy(q = q) }
        // Each keystroke restarts the 350 ms wait, so only the last text before a pause triggers a
        // refresh.
        qJob?.cancel()
        // debounce typing before reloading
        qJob = viewModelScope.launch {
            delay(350)
            refresh(quiet = true)
        }
    }

    fun setOwner(o: String) {
        _state.update { it.copy(owner = o) }
        refresh()
    }

    fun loadFiles(): Job {
        // A newer load replaces the pending one, so files for an older filter never overwrite the list.
        fJob?.cancel()
        // The job is returned so callers can await or cancel it, and it is kept in fJob so the
        // next call can cancel it.
        return viewModelScope.launch {
            val s = _state.value
            when (val r = repo.files(s.owner, s.filesExp, s.kind, s.q)) {
                is LrResult.Ok -> _state.update { it.copy(files = r.data) }
                is LrResult.Err -> toast.value = r.msg
            }
        }.also { fJob = it }
    }

    fun setFilesExp(id: Int?) {
        _state.update { it.copy(filesExp = id) }
        loadFiles()
    }

    fun setKind(k: String) {
        // Choosing the current kind again clears it, so the same call toggles the filter on and
        // off.
        _state.update { it.copy(kind = if (it.kind == k) "" else k) }
        loadFiles()
    }

    fun loadShared() = viewModelScope.launch {
        when (val r = repo.shared()) {
            is LrResult.Ok -> _state.update { it.copy(shared = r.data) }
            is LrResult.Err -> toast.value = r.msg
        }
    }

    fun createExp(title: String, start: String, end: String, summary: String, then: (Int) -> Unit) =
        viewModelScope.launch {
            // Sends the form fields with summary_fmt fixed to "md".
            when (val r = repo.saveExp(null, mapOf("title" to title, "start" to start, "end" to end, "summary" to summary, "summary_fmt" to "md"))) {
                is LrResult.Ok -> {
                    refresh(quiet = true)
                    // Runs as soon as refresh has launched its job, not after the list has
                    // reloaded.
                    then(r.data.id)
                }
                is LrResult.Err -> toast.value = r.msg
            }
        }
}
