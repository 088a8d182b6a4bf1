/*
 * Closes a bottom sheet and clears the open panel, then hands page n and id to goPage.
 */
package cn.belmedex.mtclab.wenxian

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private suspend fun wxJumpHide(sheet: SheetState, n: Int, id: Int?, panelState: MutableState<Panel?>, scope: CoroutineScope, listState: LazyListState, flashState: MutableState<Int?>) {
    // hide suspends until the sheet is hidden, so the panel is cleared only afterwards.
    sheet.hide()
    panelState.value = null
    goPage(scope, listState, flashState, n, id)
}
