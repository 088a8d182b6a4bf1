/*
 * Turns a per-conversation content-type function into a lookup by list index; an index outside the
 * list throws.
 */
package cn.belmedex.mtclab.ui.screens.chat

import cn.belmedex.mtclab.chat.ChatConv

internal class ChatListContentTypeAt(private val contentType: (ChatConv) -> Any?, private val items: List<ChatConv>) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
