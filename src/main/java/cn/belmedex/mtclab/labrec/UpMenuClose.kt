/*
 * A callable that hides the upload menu by setting upMenu false.
 */
package cn.belmedex.mtclab.labrec

import androidx.compose.runtime.MutableState

class UpMenuClose(private val upMenu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        upMenu.value = false
    }
}
