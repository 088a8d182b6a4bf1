/*
 * Builds the accessibility description for a message row: the prefix depends on whether the
 * message id is in the shared selected set, and the message preview follows it.
 */
package cn.belmedex.mtclab.ui.screens.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import cn.belmedex.mtclab.chat.ChatMsg

internal class ContentDescriptionSetter(
    private val msg: ChatMsg,
    private val selected: MutableState<Set<Int>>,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = (if (msg.id in selected.value) "已选：" else "选择：") + msg.preview()
    }
}
