/*
 * Saves the latest text as the draft of the view model's current conversation when the owning
 * effect is disposed.
 */
package cn.belmedex.mtclab.ui.screens.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

import cn.belmedex.mtclab.chat.ChatRepository
import cn.belmedex.mtclab.ui.viewmodel.ChatViewModel

internal class DraftSaveOnDispose(
    private val repo: ChatRepository,
    private val viewModel: ChatViewModel,
    private val latestText: State<String>,
) : DisposableEffectResult {
    override fun dispose() {
        // The State is read only here, so the text at disposal is saved.
        repo.setDraft(viewModel.conv, latestText.value)
    }
}
