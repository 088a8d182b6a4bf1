/*
 * A callable that hides the more menu by setting its flag false.
 */
package cn.belmedex.mtclab.labrec

import androidx.compose.runtime.MutableState

class MoreClose(private val more: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        more.value = false
    }
}
