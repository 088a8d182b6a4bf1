/*
 * Draws four dropdown entries for one submission. No entry acts on its own: each writes the
 * submission into a shared state that the screen observes (gal, shareFor, subEdit, or the
 * confirmText/confirmDel pair). The handlers are remembered per sub, so they are rebuilt only when
 * the submission changes.
 */
package cn.belmedex.mtclab.labrec

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Overflow-menu items of a submission card: gallery, share, edit and delete.
 * Each click handler first closes the menu.
 */
internal class SubMenuColumn(
    private val sub: LrSub,
    private val vm: LrExpViewModel,
    private val more: MutableState<Boolean>,
    private val gal: MutableState<Pair<List<LrFile>, Int>?>,
    private val shareFor: MutableState<LrSub?>,
    private val subEdit: MutableState<LrSub?>,
    private val confirmText: MutableState<String?>,
    private val confirmDel: MutableState<(() -> Unit)?>,
) {

    @Composable
    operator fun invoke(scope: ColumnScope) {
        // The captured MutableState holders are not remember keys, so a new holder passed with an
        // unchanged sub keeps the old lambda.
        DropdownMenuItem(
            text = { Text("查看") },
            onClick = remember(sub) {
                {
                    more.value = false
                    // A null file list opens the viewer on an empty list. Index 0 starts at the
                    // first file, so a three-file submission sets (files, 0).
                    gal.value = (sub.files ?: emptyList()) to 0
                }
            },
        )
        DropdownMenuItem(
            text = { Text("分享") },
            onClick = remember(sub) {
                {
                    more.value = false
                    shareFor.value = sub
                }
            },
        )
        DropdownMenuItem(
            text = { Text("编辑") },
            onClick = remember(sub) {
                {
                    more.value = false
                    subEdit.value = sub
                }
            },
        )
        // Delete is also keyed on vm because the staged action captures it.
        DropdownMenuItem(
            text = { Text("删除") },
            onClick = remember(sub, vm) {
                // Nothing is removed here. DeleteMenuClick only stages the confirmation text and a
                // DeleteConfirm action, which runs when confirmDel is later invoked.
                DeleteMenuClick(sub, more, confirmText, vm, confirmDel)
            },
        )
    }
}
