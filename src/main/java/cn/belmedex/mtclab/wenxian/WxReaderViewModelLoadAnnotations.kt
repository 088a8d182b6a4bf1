/*
 * Replaces the annotation list in state with the saved one; on error the current list stays.
 */
package cn.belmedex.mtclab.wenxian

import kotlinx.coroutines.flow.update

/** 拉取后端标注存档。 */
internal suspend fun WxReaderViewModel.loadAnnotations(id: Int) {
    when (val a = repo.annotations(id)) {
        is WxResult.Ok -> _s.update { it.copy(anns = a.data) }
        is WxResult.Err -> {}
    }
}
