/*
 * Renders one conversation row of a lazy list and wires each row action to the view model or to
 * screen state.
 */
package cn.belmedex.mtclab.ui.screens.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.belmedex.mtclab.chat.ChatConv
import cn.belmedex.mtclab.chat.ChatRepository
import cn.belmedex.mtclab.ui.viewmodel.ChatListViewModel

@Composable
internal fun ChatListConvItem(scope: LazyItemScope, idx: Int, items: List<ChatConv>, viewModel: ChatListViewModel, st: State<ChatRepository.State>, onOpenChat: (Int) -> Unit, drafts: State<Map<Int, String>>, confirmRemove: MutableState<ChatConv?>) {
        val c = items[idx]
        // The mute lambda reads the muted set when it runs, so it flips the current state; pin
        // flips the row's pinned flag; remove only stores the conversation in confirmRemove and
        // deletes nothing.
        ConvRow(viewModel.repo, st.value, c, c.id in st.value.muted, drafts.value[c.id],
            { viewModel.mute(c.id, c.id !in st.value.muted) },
            { onOpenChat(c.id) }, { viewModel.pin(c.id, !c.pinned) },
            { viewModel.markRead(c.id) }, { confirmRemove.value = c })
}
