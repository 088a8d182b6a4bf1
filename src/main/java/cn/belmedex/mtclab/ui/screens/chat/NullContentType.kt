/*
 * Content-type lookup that reports no type for any index.
 */
package cn.belmedex.mtclab.ui.screens.chat

import cn.belmedex.mtclab.chat.ChatMsg

class NullContentType(private val items: List<ChatMsg>) : (Int) -> Any? {
  /**
   * items[i] still checks bounds, so an invalid index throws.
   */
  override fun invoke(i: Int): Any? { items[i]; return null }
}
