/*
 * Callback that sets the message as the reply target, overwriting the previous one; observers of
 * replyToDelegate recompose.
 */
package cn.belmedex.mtclab.ui.screens.chat

import androidx.compose.runtime.MutableState
import cn.belmedex.mtclab.chat.ChatMsg

internal class ReplyToHandler(
  private val replyToDelegate: MutableState<ChatMsg?>
) : (ChatMsg) -> Unit {
  override fun invoke(it: ChatMsg) { replyToDelegate.value = it }
}
