/*
 * A callable that shows the upload menu by setting upMenu true.
 */
package cn.belmedex.mtclab.labrec

import androidx.compose.runtime.MutableState

class UpMenuOpen(private val upMenu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        upMenu.value = true
    }
}
