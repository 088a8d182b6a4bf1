/*
 * Handles a mention request for index i by handing it to insertAt, together with the captured
 * focus requester, keyboard, repository state, text field value, id set and voice-mode flag.
 */
package cn.belmedex.mtclab.ui.screens.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.TextFieldValue
import cn.belmedex.mtclab.chat.ChatRepository

internal class InsertMentionAction(
    private val isGroup: Boolean,
    private val focusRequester: FocusRequester,
    private val keyboard: SoftwareKeyboardController?,
    private val st: State<ChatRepository.State>,
    private val tfv: MutableState<TextFieldValue>,
    private val atIds: MutableState<Set<String>>,
    private val voiceMode: MutableState<Boolean>,
) : (Int) -> Unit {
    override fun invoke(i: Int) {
        // Outside group chats the call returns at once and leaves the input untouched.
        if (!isGroup) return
        insertAt(focusRequester, keyboard, st, tfv, atIds, voiceMode, i)
    }
}
