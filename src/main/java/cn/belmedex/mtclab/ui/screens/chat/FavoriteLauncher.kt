/*
 * Turns a message callback into a coroutine launch, so each invocation runs addFavoriteToast in
 * the held scope without blocking the caller.
 */
package cn.belmedex.mtclab.ui.screens.chat

import android.content.Context
import cn.belmedex.mtclab.chat.ChatMsg
import cn.belmedex.mtclab.chat.ChatRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class FavoriteLauncher(
  private val scope: CoroutineScope,
  private val ctx: Context,
  private val repo: ChatRepository
) : (ChatMsg) -> Unit {
  override fun invoke(m: ChatMsg) {
    // Cancelling scope also cancels any pending favorite request and its toast.
    scope.launch { addFavoriteToast(ctx, repo, m) }
  }
}
