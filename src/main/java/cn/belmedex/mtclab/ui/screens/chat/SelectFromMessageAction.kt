/*
 * Enters multi-select mode from one message, so the selection starts with only that message's id
 * and any earlier selection is replaced.
 */
package cn.belmedex.mtclab.ui.screens.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController
import cn.belmedex.mtclab.chat.ChatMsg

internal class SelectFromMessageAction(
    private val keyboard: SoftwareKeyboardController?,
    private val selecting: MutableState<Boolean>,
    private val selected: MutableState<Set<Int>>,
    private val panel: MutableState<Boolean>,
    private val emojiPanel: MutableState<Boolean>,
) : (ChatMsg) -> Unit {
    override fun invoke(it: ChatMsg) {
        selecting.value = true
        selected.value = setOf(it.id)
        // Both panels are closed and the keyboard is hidden, so none of them stays open while
        // messages are being selected.
        panel.value = false; emojiPanel.value = false; keyboard?.hide()
    }
}
