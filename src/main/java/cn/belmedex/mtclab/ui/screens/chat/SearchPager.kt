/*
 * Holds a search's loaded messages and paging fields as Compose state, so any composable reading
 * them recomposes when one is reassigned.
 */
package cn.belmedex.mtclab.ui.screens.chat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cn.belmedex.mtclab.chat.ChatMsg

internal class SearchPager {
    var items by mutableStateOf<List<ChatMsg>>(emptyList())
    var loading by mutableStateOf(false)
    var next by mutableStateOf(0)
    var error by mutableStateOf<String?>(null)
}
