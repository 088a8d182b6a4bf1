/*
 * Callback that keeps the message in readersOfDelegate only when the conversation's kind is
 * "group", and otherwise ignores it.
 */
package cn.belmedex.mtclab.ui.screens.chat

import androidx.compose.runtime.MutableState
import cn.belmedex.mtclab.chat.ChatConv
import cn.belmedex.mtclab.chat.ChatMsg

internal class ReadersOfHandler(
  private val conv: ChatConv?,
  private val readersOfDelegate: MutableState<ChatMsg?>
) : (ChatMsg) -> Unit {
  override fun invoke(it: ChatMsg) {
    // A null conv never equals "group", so it takes the no-op branch.
    when (conv?.kind == "group") { true -> readersOfDelegate.value = it; false -> Unit }
  }
}
