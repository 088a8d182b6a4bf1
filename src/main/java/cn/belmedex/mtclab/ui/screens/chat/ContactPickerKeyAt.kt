/*
 * Maps a list index to the key of the user at that position.
 */
package cn.belmedex.mtclab.ui.screens.chat

import cn.belmedex.mtclab.chat.ChatUser

internal class ContactPickerKeyAt(private val key: (ChatUser) -> Any, private val items: List<ChatUser>) : (Int) -> Any {
    override fun invoke(p1: Int): Any = key(items[p1])
}
