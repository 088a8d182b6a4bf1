/*
 * Adapts an (index, message) key function into an index-only one by looking up the message in
 * items.
 */
package cn.belmedex.mtclab.ui.screens.chat

import cn.belmedex.mtclab.chat.ChatMsg

class IndexedItemKey(
  private val key: (Int, ChatMsg) -> Any,
  private val items: List<ChatMsg>
) : (Int) -> Any {
  override fun invoke(i: Int): Any = key(i, items[i])
}
