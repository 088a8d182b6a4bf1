/*
 * Keeps the state of a paged, filterable post list and loads it through the repository. Filter
 * setters and refresh cancel any running job and fetch page 1 again, while loadMore fetches the
 * next page only when nothing is in flight. fetch builds its query from the current state and
 * merges the response into it. Meta data loads in its own coroutine. onResume compares the
 * repository's change counter with the last seen value to decide on a quiet reload.
 */
package cn.belmedex.mtclab.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.belmedex.mtclab.bbs.BPost
import cn.belmedex.mtclab.bbs.BbsRepository
import cn.belmedex.mtclab.bbs.BbsResult
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class BbsListViewModel @Inject constructor(
    val repo: BbsRepository,
) : ViewModel() {

    private val _s = MutableStateFlow(BbsListState())
    val state: StateFlow<BbsListState> = _s
    private var job: Job? = null
    /**
     * Recorded at construction so onResume can detect changes made on other screens.
     */
    private var seenChange = repo.changed.value.second

    init {
        viewModelScope.launch { repo.loadMeta(force = true)?.let { m -> _s.update { it.copy(meta = m) } } }
        refresh()
    }

    /** 回到该页时：若全局变更戳变了 → 静默刷新列表并重新拉取资料。 */
    fun onResume() {
        val seq = repo.changed.value.second
        if (seq != seenChange) {
            seenChange = seq
            refresh(quiet = true)
            viewModelScope.launch { repo.loadMeta(force = true)?.let { m -> _s.update { it.copy(meta = m) } } }
        }
    }

    /** quiet=true 不显示下拉圈圈（后台静默刷新）；下拉/主动切换走 refresh(false)。 */
    fun refresh(quiet: Boolean = false) {
        // Cancelling first keeps an older response from overwriting the state this refresh starts.
        job?.cancel()
        _s.update { it.copy(refreshing = !quiet, error = null) }
        job = viewModelScope.launch { fetch(1) }
    }

    /** 下拉刷新：重新拉取资料并刷新首屏帖子。 */
    fun pullRefresh() {
        viewModelScope.launch { repo.loadMeta(force = true)?.let { m -> _s.update { it.copy(meta = m) } } }
        refresh()
    }

    fun loadMore() {
        val s = _s.value
        // 已有在途 refresh/loadMore 时忽略，避免并发 fetch 重复追加帖子
        if (s.loading || s.refreshing || !s.hasNext || (job?.isActive == true)) return
        _s.update { it.copy(loading = true) }
        // Requests the page after the one in the snapshot, so page 3 asks for "4". The page stored
        // afterwards comes from the response.
        job = viewModelScope.launch { fetch(s.page + 1) }
    }

    private suspend fun fetch(page: Int) {
        // Filters are read when the fetch runs, so a setter's change made before refresh is in the
        // query.
        val s = _s.value
        val q = buildMap {
            if (s.kind.isNotEmpty()) put("kind", s.kind)
            if (s.cat.isNotEmpty()) put("cat", s.cat)
            if (s.tag.isNotEmpty()) put("tag", s.tag)
            if (s.q.isNotEmpty()) put("q", s.q)
            // Only "active" is left out of the query. Any other sort is sent.
            if (s.sort != "active") put("sort", s.sort)
            put("page", page.toString())
        }
        when (val r = repo.call { posts(q) }) {
            is BbsResult.Ok -> _s.update {
                // 翻页合并按帖子 id 去重后再 append。
                val incoming: List<BPost> = r.data.posts ?: emptyList()
                // Page 1 replaces the list. Later pages append and keep the first post per id, so
                // [a,b]+[b,c] gives [a,b,c].
                val merged = if (page == 1) incoming
                             else (it.posts + incoming).distinctBy { p -> p.id }
                it.copy(loading = false, refreshing = false, page = r.data.page, hasNext = r.data.has_next,
                    total = r.data.total, posts = merged, error = null)
            }
            is BbsResult.Err -> _s.update { it.copy(loading = false, refreshing = false, error = r.msg) }
        }
    }

    /**
     * Kind and sort reload only on change, but tag and query always reload. Clearing posts empties
     * the list at once.
     */
    fun setKind(k: String) { if (k != _s.value.kind) { _s.update { it.copy(kind = k, posts = emptyList()) }; refresh() } }
    /** 切换<而非覆盖>：再点同一分类取消回“全部”。 */
    fun setCat(slug: String) { _s.update { it.copy(cat = if (it.cat == slug) "" else slug, posts = emptyList()) }; refresh() }
    fun setTag(t: String) { _s.update { it.copy(tag = t, posts = emptyList()) }; refresh() }
    fun setSort(s: String) { if (s != _s.value.sort) { _s.update { it.copy(sort = s, posts = emptyList()) }; refresh() } }
    /** 服务端搜索，关键词先去首尾空白。 */
    fun setQuery(q: String) { _s.update { it.copy(q = q.trim(), posts = emptyList()) }; refresh() }
}
