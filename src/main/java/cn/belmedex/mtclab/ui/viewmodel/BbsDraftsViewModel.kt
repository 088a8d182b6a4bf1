/*
 * Holds the drafts list and one-shot messages as state flows, loading on creation and asking the
 * repository to publish or delete a draft. A successful publish reloads the whole list, while a
 * successful delete only filters the removed draft out of the list it already has.
 */
package cn.belmedex.mtclab.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.belmedex.mtclab.bbs.BDraft
import cn.belmedex.mtclab.bbs.BbsRepository
import cn.belmedex.mtclab.bbs.BbsResult
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Drafts box · list + publish + delete. */
@HiltViewModel
class BbsDraftsViewModel @Inject constructor(
    val repo: BbsRepository,
) : ViewModel() {

    /**
     * Stays null until the first successful load, so the UI can tell a list that has not loaded
     * yet from an empty one.
     */
    val drafts = MutableStateFlow<List<BDraft>?>(null)
    val toast  = MutableStateFlow<String?>(null)
    val error  = MutableStateFlow<String?>(null)

    init { load() }

    fun load() {
        viewModelScope.launch {
            when (val r = repo.call { drafts() }) {
                is BbsResult.Ok  -> { drafts.value = r.data.drafts ?: emptyList(); error.value = null }
                is BbsResult.Err -> error.value = r.msg
            }
        }
    }

    fun publish(id: Int, onDone: (tid: Int) -> Unit) {
        viewModelScope.launch {
            when (val r = repo.call { publish(id) }) {
                is BbsResult.Ok -> {
                    toast.value = "已发布"
                    repo.touch(-1)
                    // load launches its own coroutine, so onDone runs before the refreshed list
                    // arrives.
                    load()
                    onDone(id)
                }
                is BbsResult.Err -> toast.value = r.msg
            }
        }
    }

    fun delete(id: Int) {
        viewModelScope.launch {
            when (val r = repo.call { delete(id) }) {
                is BbsResult.Ok -> {
                    toast.value = "草稿已删除"
                    // A list that is still null stays null, and nothing is fetched again.
                    drafts.update { list -> list?.filterNot { it.id == id } }
                }
                is BbsResult.Err -> toast.value = r.msg
            }
        }
    }
}
