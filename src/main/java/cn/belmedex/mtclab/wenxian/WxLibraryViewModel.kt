/*
 * Keeps the paper-library screen state in one StateFlow and reloads it from WxRepository whenever
 * scope, filter, sort or query changes. refresh is the single load path. It replaces any running
 * load, fetches the list, and in the shared scope applies search and filters locally. Write
 * actions call the repository and report outcomes through the toast flow, and most then refresh
 * quietly. The busy text marks uploads and DOI imports until they finish, and seen tracks the
 * repository's library version so that onResume reloads only after a change.
 */
package cn.belmedex.mtclab.wenxian

import android.net.Uri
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
class WxLibraryViewModel @Inject constructor(
    val repo: WxRepository,
) : ViewModel() {

    private val _s = MutableStateFlow(WxLibState())
    val state: StateFlow<WxLibState> = _s
    val toast = MutableStateFlow<String?>(null)
    private var job: Job? = null
    private var qJob: Job? = null
    /**
     * Starts at the version seen at construction and is reset at the start of each refresh, so
     * onResume compares against the latest load.
     */
    private var seen = repo.libVersion

    init { refresh() }

    /** Refetches when the library version changed since the last load. */
    fun onResume() { if (repo.libVersion != seen) refresh(quiet = true) }

    fun refresh(quiet: Boolean = false) {
        seen = repo.libVersion
        // Cancelling the previous load keeps an older, slower fetch from overwriting results meant
        // for newer scope or filter settings.
        job?.cancel()
        // A quiet refresh leaves the loading flag and any shown error alone, so background reloads
        // keep the current list without a spinner.
        if (!quiet) _s.update { it.copy(loading = true, error = null) }
        job = viewModelScope.launch {
            (repo.state() as? WxResult.Ok)?.let { r -> _s.update { it.copy(st = r.data) } }
            // Snapshot scope and filters at fetch start.
            val st = _s.value
            // repo.shared() takes no query, filter or sort, which is why the shared branch below
            // filters the list itself; other scopes send them to the repository.
            val r = if (st.scope != "shared") repo.papers(st.scope, st.q, st.filter, st.sort) else repo.shared()
            when (r) {
                is WxResult.Ok -> {
                    val d = r.data
                    // Search and filter chips are applied client-side only in the shared scope.
                    val withFilters = if (st.scope == "shared") d
                        .let { list ->
                            if (st.q.isBlank()) list
                            else list.filter { p -> "${p.shownTitle}${(p.authors ?: emptyList()).joinToString()}${p.journal ?: ""}".contains(st.q, true) }
                        }
                        .let { list ->
                            if (st.filter == "unread") list.filter { (it.progress ?: 0.0) <= 0.0 }
                            else list
                        } else d
                    // In the shared scope, "unread" keeps papers whose progress is null or at most
                    // 0, and "annotated" keeps those whose n_ann is above 0. Lists from other
                    // scopes are used as returned.
                    val papers = if (st.scope == "shared") when (st.filter) {
                        "annotated" -> withFilters.filter { (it.n_ann ?: 0) > 0 }
                        else -> withFilters
                    } else withFilters
                    _s.update { it.copy(papers = papers, loading = false, error = null) }
                }
                is WxResult.Err -> _s.update { it.copy(loading = false, error = r.msg) }
            }
        }
    }

    /**
     * Clearing papers avoids showing the old scope's list while the new one loads. Picking the
     * current scope again does nothing.
     */
    fun setScope(v: String) { if (v != _s.value.scope) { _s.update { it.copy(scope = v, papers = emptyList()) }; refresh() } }
    /**
     * Picking the active filter again clears it: with filter "unread", setFilter("unread") sets it
     * to "".
     */
    fun setFilter(v: String) { _s.update { it.copy(filter = if (it.filter == v) "" else v) }; refresh() }
    fun setSort(v: String) { _s.update { it.copy(sort = v) }; refresh() }
    fun setQuery(v: String) {
        _s.update { it.copy(q = v) }
        // Each keystroke cancels the pending job, so only a query left unchanged for 350 ms
        // triggers a quiet refresh.
        qJob?.cancel(); qJob = viewModelScope.launch { delay(350); refresh(quiet = true) }
    }

    /**
     * Flips the star flag in the local list first, then persists it; on failure shows a toast
     * and reloads the list.
     */
    fun toggleStar(p: WxPaper) = viewModelScope.launch {
        // A null starred counts as false, so the first toggle sets it to true.
        val new = !(p.starred ?: false)
        _s.update { st -> st.copy(papers = st.papers.map { if (it.id == p.id) it.copy(starred = new) else it }) }
        if (repo.patchPaper(p.id, mapOf("starred" to new)) is WxResult.Err) { toast.value = "操作失败"; refresh(quiet = true) }
    }

    fun move(p: WxPaper, folder: Int?) = viewModelScope.launch {
        when (val r = repo.patchPaper(p.id, mapOf("folder" to folder))) {
            is WxResult.Ok -> { toast.value = "已移动"; refresh(quiet = true) }
            is WxResult.Err -> toast.value = r.msg
        }
    }

    fun delete(p: WxPaper) = viewModelScope.launch {
        // The paper is dropped locally before the refresh, so its row disappears at once.
        when (val r = repo.deletePaper(p.id)) {
            is WxResult.Ok -> { _s.update { st -> st.copy(papers = st.papers.filter { it.id != p.id }) }; toast.value = "已删除"; refresh(quiet = true) }
            is WxResult.Err -> toast.value = r.msg
        }
    }

    fun createFolder(name: String) = viewModelScope.launch {
        when (val r = repo.createFolder(name.trim())) { is WxResult.Ok -> refresh(quiet = true); is WxResult.Err -> toast.value = r.msg }
    }

    // Uploads into the folder of the current scope (if it is one) and reports per-file failures.
    fun upload(uris: List<Uri>) {
        if (uris.isEmpty()) return
        // A non-numeric scope such as "shared" yields null, meaning no target folder.
        val folder = _s.value.scope.toIntOrNull()
        _s.update { it.copy(busy = "正在上传 ${uris.size} 篇…") }
        viewModelScope.launch {
            when (val r = repo.upload(uris, folder)) {
                is WxResult.Ok -> {
                    // A pair with a non-null second element marks a failed file. For example,
                    // three files with one failure give "成功 2 篇；" followed by that pair's first
                    // and second elements.
                    val failed = r.data.filter { it.second != null }
                    val msg = if (failed.isEmpty()) "已导入 ${r.data.size} 篇，正在识别题录"
                    else "成功 ${r.data.size - failed.size} 篇；" + failed.joinToString("；") { "${it.first}：${it.second}" }
                    toast.value = msg
                }
                is WxResult.Err -> toast.value = r.msg
            }
            // busy is cleared after either outcome, then the list reloads to show new papers.
            _s.update { it.copy(busy = null) }; refresh(quiet = true)
        }
    }

    // Imports papers by DOI and reports how many succeeded plus the distinct errors.
    fun importDoi(text: String) {
        if (text.isBlank()) return
        _s.update { it.copy(busy = "正在从课题组文献库导入…") }
        viewModelScope.launch {
            when (val r = repo.importDoi(text)) {
                is WxResult.Ok -> {
                    // An entry counts as imported only when "ok" is true. Others report their
                    // "error" text, or "未找到" if none, and repeated messages are shown once.
                    val ok = r.data.count { it.asJsonObject.get("ok")?.asBoolean == true }
                    val miss = r.data.filter { it.asJsonObject.get("ok")?.asBoolean != true }
                        .map { it.asJsonObject.get("error")?.asString ?: "未找到" }
                    toast.value = if (miss.isEmpty()) "已导入 $ok 篇" else "导入 $ok 篇；" + miss.distinct().joinToString("；")
                }
                is WxResult.Err -> toast.value = r.msg
            }
            _s.update { it.copy(busy = null) }; refresh(quiet = true)
        }
    }
}
