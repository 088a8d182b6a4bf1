/*
 * Callback that stores the tapped message in recordOpenDelegate, replacing any earlier one, so
 * observers of that state recompose.
 */
package cn.belmedex.mtclab.ui.screens.chat

import androidx.compose.runtime.MutableState
import cn.belmedex.mtclab.chat.ChatMsg

internal class RecordOpenHandler(
  private val recordOpenDelegate: MutableState<ChatMsg?>
) : (ChatMsg) -> Unit {
  override fun invoke(it: ChatMsg) { recordOpenDelegate.value = it }
}
