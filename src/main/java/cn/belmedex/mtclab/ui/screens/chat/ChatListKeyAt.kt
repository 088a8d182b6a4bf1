/*
 * Maps a list index to the key of the conversation at that position.
 */
package cn.belmedex.mtclab.ui.screens.chat

import cn.belmedex.mtclab.chat.ChatConv

internal class ChatListKeyAt(private val key: (ChatConv) -> Any, private val items: List<ChatConv>) : (Int) -> Any {
    override fun invoke(p1: Int): Any = key(items[p1])
}
