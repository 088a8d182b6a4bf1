/*
 * Forwards a string to setInput with the shared text field state, packaged as a (String) -> Unit
 * callback.
 */
package cn.belmedex.mtclab.ui.screens.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

internal class SetInputAction(
    private val tfv: MutableState<TextFieldValue>,
) : (String) -> Unit {
    override fun invoke(it: String) { setInput(tfv, it) }
}
