/*
 * A callable that closes the more menu, then sets sub s as the value of shareFor.
 */
package cn.belmedex.mtclab.labrec

import androidx.compose.runtime.MutableState

class MoreShare(
    private val s: LrSub,
    private val more: MutableState<Boolean>,
    private val shareFor: MutableState<LrSub?>,
) : () -> Unit {
    override fun invoke() {
        more.value = false
        shareFor.value = s
    }
}
