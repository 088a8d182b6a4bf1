package cn.belmedex.mtclab.ui.screens.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import cn.belmedex.mtclab.chat.ChatUser
import cn.belmedex.mtclab.ui.viewmodel.ChatListViewModel

// In group mode a tap toggles the user's selection; otherwise it opens a direct chat.
internal class ContactPickerPickAction(
    private val picked: SnapshotStateList<Int>,
    private val user: ChatUser,
    private val viewModel: ChatListViewModel,
    private val groupMode: MutableState<Boolean>,
    private val onOpenChat: (Int) -> Unit,
) : () -> Unit {
    /**
     * groupMode is read on every tap, so a mode switch affects the next tap at once.
     */
    override fun invoke() {
        if (groupMode.value) {
            // Adding only when absent keeps each id in picked at most once.
            if (picked.contains(user.id)) picked.remove(user.id) else picked.add(user.id)
        } else viewModel.openDirect(user.id) { onOpenChat(it) }
    }
}
