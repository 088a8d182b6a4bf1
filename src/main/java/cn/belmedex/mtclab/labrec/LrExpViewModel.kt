/*
 * Loads one experiment from LrRepository into a StateFlow for the UI and applies edits to it. open
 * picks the experiment id and load fetches it. Each edit runs in viewModelScope and reports
 * through toast, and most of them call load on success so that state matches the repository.
 * Uploads handle one item at a time and publish progress per sub-experiment in uploading.
 */
package cn.belmedex.mtclab.labrec

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

@HiltViewModel
class LrExpViewModel @Inject constructor(val repo: LrRepository) : ViewModel() {
    /**
     * Only open changes this, so every later repository call targets the experiment last opened.
     */
    var id = 0; private set
    private val mutableState = MutableStateFlow(LrExpState())
    val state: StateFlow<LrExpState> = mutableState
    val toast = MutableStateFlow<String?>(null)
    /**
     * Maps a sub-experiment id to its progress text; an id is present only while its upload loop
     * runs.
     */
    val uploading = MutableStateFlow<Map<Int,String>>(emptyMap())
    /**
     * Refetches only for a new id or when nothing is loaded yet, so calling open(5) twice after a
     * successful load fetches once.
     */
    fun open(eid: Int) { if (id != eid || state.value.exp == null) { id = eid; load() } }
    /**
     * On failure the previous exp is kept and only error is set.
     */
    fun load() = viewModelScope.launch { val r = repo.exp(id); when (r) { is LrResult.Ok -> mutableState.update { it.copy(exp = r.data, loading = false, error = null) }; is LrResult.Err -> mutableState.update { it.copy(loading = false, error = r.msg) } } }
    fun saveExp(body: Map<String, Any?>) = viewModelScope.launch { when (val r = repo.saveExp(id, body)) { is LrResult.Ok -> { toast.value = "已保存"; load() }; is LrResult.Err -> toast.value = r.msg } }
    /**
     * Unlike the other edits this does not reload; the caller's callback runs instead.
     */
    fun deleteExp(then: () -> Unit) = viewModelScope.launch { when (repo.deleteExp(id)) { is LrResult.Ok -> then(); else -> toast.value = "删除失败" } }
    fun saveSub(subId: Int?, body: Map<String, Any?>) = viewModelScope.launch { when (val r = repo.saveSub(id, subId, body)) { is LrResult.Ok -> { toast.value = if (subId == null) "已创建子实验" else "已保存"; load() }; is LrResult.Err -> toast.value = r.msg } }
    fun deleteSub(subId: Int) = viewModelScope.launch { when (val r = repo.deleteSub(subId)) { is LrResult.Ok -> { toast.value = "已删除"; load() }; is LrResult.Err -> toast.value = r.msg } }
    fun deleteFile(fid: Int) = viewModelScope.launch { when (val r = repo.deleteFile(fid)) { is LrResult.Ok -> { toast.value = "已删除"; load() }; is LrResult.Err -> toast.value = r.msg } }
    fun caption(fid: Int, cap: String) = viewModelScope.launch { when (val r = repo.patchFile(fid, mapOf("caption" to cap))) { is LrResult.Ok -> { toast.value = "已保存"; load() }; is LrResult.Err -> toast.value = r.msg } }
    fun share(subId: Int, add: List<Int>, remove: List<Int>) = viewModelScope.launch { when (val r = repo.shares(subId, add, remove)) { is LrResult.Ok -> { toast.value = "分享已更新"; load() }; is LrResult.Err -> toast.value = r.msg } }
    fun upload(subId: Int, items: List<Pair<Uri,String>>) = viewModelScope.launch {
        var failed = 0; val urls = mutableListOf<String>()
        items.forEachIndexed { i, p ->
            uploading.update { it + (subId to "正在上传 ${i + 1}/${items.size}") }
            // The progress fraction is scaled and truncated, so 0.456 shows as 45%.
            val url = repo.upload(subId, p.first, p.second) { f -> uploading.update { it + (subId to "正在上传 ${i + 1}/${items.size} · ${(f * 100).toInt()}%") } }
            // repo.upload yields null when the file is stored, else an error message
            if (url == null) failed++ else urls += url
        }
        // Runs after all items, so progress for this sub-experiment disappears only once the batch
        // ends.
        uploading.update { it - subId }
        // Repeated messages appear once, joined by a full-width semicolon.
        toast.value = if (urls.isEmpty()) "已上传 $failed 个文件" else "成功 $failed 个；${urls.distinct().joinToString("；")}"
        load()
    }
}
