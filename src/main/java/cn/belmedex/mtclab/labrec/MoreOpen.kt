/*
 * A callable that shows the more menu by setting its flag true.
 */
package cn.belmedex.mtclab.labrec

import androidx.compose.runtime.MutableState

class MoreOpen(private val more: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        more.value = true
    }
}
