/*
 * Cleanup result for a lifecycle-observing effect: dispose first detaches the observer, then may
 * clear the repository's active conversation.
 */
package cn.belmedex.mtclab.ui.screens.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import cn.belmedex.mtclab.chat.ChatRepository
import cn.belmedex.mtclab.ui.viewmodel.ChatViewModel

class ObserverDisposable(
  private val lifecycle: Lifecycle,
  private val observer: LifecycleEventObserver,
  private val repo: ChatRepository,
  private val viewModel: ChatViewModel
) : DisposableEffectResult {
  override fun dispose() {
    lifecycle.removeObserver(observer)
    // The equality check leaves activeConv unchanged when it now holds a different conversation
    // than this view model's.
    if (repo.activeConv == viewModel.conv) repo.activeConv = null
  }
}
