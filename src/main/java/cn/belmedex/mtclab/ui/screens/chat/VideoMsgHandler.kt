/*
 * Callback that puts the chosen video message into videoMsgDelegate, replacing any earlier one, so
 * observers recompose.
 */
package cn.belmedex.mtclab.ui.screens.chat

import androidx.compose.runtime.MutableState
import cn.belmedex.mtclab.chat.ChatMsg

internal class VideoMsgHandler(
  private val videoMsgDelegate: MutableState<ChatMsg?>
) : (ChatMsg) -> Unit {
  override fun invoke(it: ChatMsg) { videoMsgDelegate.value = it }
}
