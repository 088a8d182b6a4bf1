/*
 * Drives a paged article list: state holds both filters and results, and every fetch reads the
 * journal, query and AI-only flag from it, so setters update state before refreshing. refresh and
 * loadMore share one job slot: refresh cancels any running fetch, while loadMore gives up if one
 * is active or the list is busy or exhausted. Query changes are debounced in a separate job, and
 * refreshJournal reports its outcome through toast.
 */
package cn.belmedex.mtclab.sciaihub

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
class SahListViewModel @Inject constructor(val repo: SahRepository) : ViewModel() {

    private val _state = MutableStateFlow(SahListState())
    val state: StateFlow<SahListState> = _state

    val toast = MutableStateFlow<String?>(null)

    private var job: Job? = null
    private var qJob: Job? = null
    private var inited = false
    /**
     * Only the first call takes effect; in search mode nothing is fetched and hasNext is cleared
     * so loadMore stays idle until a query arrives.
     */
    fun init(journal: Int?, search: Boolean) {
        if (inited) return
        inited = true
        _state.update { it.copy(journal = journal) }
        if (!search) refresh() else _state.update { it.copy(hasNext = false) }
    }

    fun refresh(quiet: Boolean = false) {
        job?.cancel()
        _state.update { it.copy(refreshing = !quiet, error = null) }
        job = viewModelScope.launch { fetch(1) }
    }

    fun loadMore() {
        val s = _state.value
        if (s.loading || s.refreshing || !s.hasNext) return
        if (job?.isActive == true) return
        _state.update { it.copy(loading = true) }
        // The next page comes from the snapshot taken above, so with page 3 loaded this requests
        // page 4.
        job = viewModelScope.launch { fetch(s.page + 1) }
    }

    private suspend fun fetch(page: Int) {
        val s = _state.value
        when (val r = repo.articles(s.journal, s.q, s.aiOnly, page)) {
            is SahResult.Ok -> _state.update { st ->
                // later pages are appended, dropping articles already in the list
                val items = if (page == 1) r.data.articles
                else (st.items + r.data.articles).distinctBy { it.id }
                // The stored page is taken from the response rather than the requested number.
                st.copy(items = items, page = r.data.page, hasNext = r.data.has_next,
                    total = r.data.total, loading = false, refreshing = false, error = null)
            }
            is SahResult.Err -> _state.update { st ->
                st.copy(loading = false, refreshing = false, error = r.msg)
            }
        }
    }

    fun setAiOnly(v: Boolean) {
        _state.update { it.copy(aiOnly = v, items = emptyList()) }
        refresh()
    }

    fun setQuery(q: String) {
        _state.update { it.copy(q = q) }
        qJob?.cancel()
        if (q.isBlank()) {
            job?.cancel()
            // A blank query empties the list without calling the repository, and hasNext false
            // keeps loadMore from fetching.
            _state.update { it.copy(items = emptyList(), hasNext = false, total = 0, refreshing = false, loading = false) }
            return
        }
        // Each call cancels the previous qJob, so a refresh only starts once the query has stayed
        // unchanged for 400 ms.
        qJob = viewModelScope.launch { delay(400); refresh() }
    }

    fun refreshJournal() {
        val j = _state.value.journal ?: return
        viewModelScope.launch {
            when (val r = repo.refreshJournal(j)) {
                // The journal counts reload before the articles, so leaving as soon as the new
                // articles show does not cancel that reload along with this view model.
                is SahResult.Ok -> { toast.value = r.data; repo.loadJournals(true); refresh(quiet = true) }
                is SahResult.Err -> toast.value = r.msg
            }
        }
    }
}
