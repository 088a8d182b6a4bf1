/*
 * Passes an index to ChatViewModel.hideTranscript, packaged as an (Int) -> Unit callback.
 */
package cn.belmedex.mtclab.ui.screens.chat

import cn.belmedex.mtclab.ui.viewmodel.ChatViewModel

internal class HideTranscriptAction(
    private val viewModel: ChatViewModel,
) : (Int) -> Unit {
    override fun invoke(i: Int) { viewModel.hideTranscript(i) }
}
