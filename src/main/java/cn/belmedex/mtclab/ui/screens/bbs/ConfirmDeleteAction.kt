/*
 * Callback that writes its draft's id into the shared confirmDel state each time it is invoked.
 */
package cn.belmedex.mtclab.ui.screens.bbs

import androidx.compose.runtime.MutableState
import cn.belmedex.mtclab.bbs.BDraft

internal class ConfirmDeleteAction(
    private val draft: BDraft,
    private val confirmDel: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        // Replaces any id already held, so the state keeps only the latest draft.
        confirmDel.value = draft.id
    }
}
