/*
 * Wraps ChatViewModel.delete as a (ChatMsg) -> Unit callback, passing the tapped message straight
 * through.
 */
package cn.belmedex.mtclab.ui.screens.chat

import cn.belmedex.mtclab.chat.ChatMsg
import cn.belmedex.mtclab.ui.viewmodel.ChatViewModel

internal class DeleteMessageAction(
    private val viewModel: ChatViewModel,
) : (ChatMsg) -> Unit {
    override fun invoke(it: ChatMsg) { viewModel.delete(it) }
}
