package cn.belmedex.mtclab.labrec

import androidx.compose.runtime.MutableState

/**
 * "Delete" overflow action: close the overflow menu, then stage the
 * confirmation text and the deferred destructive action.
 */
internal class DeleteMenuClick(
    private val sub: LrSub,
    private val more: MutableState<Boolean>,
    private val confirmText: MutableState<String?>,
    private val vm: LrExpViewModel,
    private val confirmDel: MutableState<(() -> Unit)?>,
) : () -> Unit {

    override fun invoke() {
        more.value = false
        // A null file list is counted as 0 files.
        confirmText.value =
            "删除「${sub.title}」及其中 ${sub.files?.size ?: 0} 个文件？"
        // Only staged here: nothing is deleted until the confirmation runs DeleteConfirm.
        confirmDel.value = DeleteConfirm(vm, sub)
    }
}
