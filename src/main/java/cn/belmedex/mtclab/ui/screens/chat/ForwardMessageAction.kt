/*
 * Starts forwarding one message by replacing the shared forward list with a list holding only its
 * id.
 */
package cn.belmedex.mtclab.ui.screens.chat

import androidx.compose.runtime.MutableState
import cn.belmedex.mtclab.chat.ChatMsg

internal class ForwardMessageAction(
    private val forwardIds: MutableState<List<Int>>,
) : (ChatMsg) -> Unit {
    override fun invoke(it: ChatMsg) { forwardIds.value = listOf(it.id) }
}
