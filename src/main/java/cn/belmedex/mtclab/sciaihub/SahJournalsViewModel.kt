/*
 * Keeps view state for the journals screen and exposes the repository's journal list as it stands.
 * Alongside it sit loading, error and toast flows. load and refreshAll each launch one repository
 * call in the view-model scope, and their outcomes end up in those flows.
 */
package cn.belmedex.mtclab.sciaihub

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * 期刊 (journals) 页。数据走 [SahRepository], 这里只持有视图态。
 * init 时 load(false), 拉取失败时写入 error 提示。
 */
@HiltViewModel
class SahJournalsViewModel @Inject constructor(val repo: SahRepository) : ViewModel() {
    val journals = repo.journals
    val loading = MutableStateFlow(false)
    val error = MutableStateFlow<String?>(null)
    val toast = MutableStateFlow<String?>(null)

    init { load(false) }

    /**
     * The force flag goes straight to the repository. loading brackets the call, and a success
     * clears any earlier error.
     */
    fun load(force: Boolean) = viewModelScope.launch {
        loading.value = true
        when (val r = repo.loadJournals(force)) {
            is SahResult.Ok -> error.value = null
            is SahResult.Err -> error.value = r.msg
        }
        loading.value = false
    }

    /** 重新抓取全部期刊, 结果写入 toast */
    fun refreshAll() = viewModelScope.launch {
        // Both outcomes appear only as toast text, and loading and error are left unchanged.
        when (val r = repo.refreshAll()) {
            is SahResult.Ok -> toast.value = r.data
            is SahResult.Err -> toast.value = r.msg
        }
    }
}
