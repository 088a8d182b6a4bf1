/*
 * A callable that closes the more menu, then puts sub s into subEdit so it can be edited.
 */
package cn.belmedex.mtclab.labrec

import androidx.compose.runtime.MutableState

class MoreEdit(
    private val s: LrSub,
    private val more: MutableState<Boolean>,
    private val subEdit: MutableState<LrSub?>,
) : () -> Unit {
    override fun invoke() {
        more.value = false
        subEdit.value = s
    }
}
