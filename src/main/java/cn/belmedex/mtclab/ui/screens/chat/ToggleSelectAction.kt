/*
 * Toggles one message in the shared selection: a message that is already selected is removed, and
 * any other is added unless 30 are already selected.
 */
package cn.belmedex.mtclab.ui.screens.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import cn.belmedex.mtclab.chat.ChatMsg

internal class ToggleSelectAction(
    private val msg: ChatMsg,
    private val context: Context,
    private val selected: MutableState<Set<Int>>,
) : () -> Unit {
    override fun invoke() {
        selected.value = when {
            msg.id in selected.value -> selected.value - msg.id
            // At the cap the set is reassigned unchanged and a short toast is shown, so with 30
            // selected, tapping a 31st adds nothing.
            selected.value.size >= 30 -> { Toast.makeText(context, "最多选择 30 条", Toast.LENGTH_SHORT).show(); selected.value }
            else -> selected.value + msg.id
        }
    }
}
