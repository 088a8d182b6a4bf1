/*
 * Callback that hands the message to viewerDelegate, overwriting the previous one; observers of
 * that state recompose.
 */
package cn.belmedex.mtclab.ui.screens.chat

import androidx.compose.runtime.MutableState
import cn.belmedex.mtclab.chat.ChatMsg

internal class ViewerHandler(
  private val viewerDelegate: MutableState<ChatMsg?>
) : (ChatMsg) -> Unit {
  override fun invoke(it: ChatMsg) { viewerDelegate.value = it }
}
