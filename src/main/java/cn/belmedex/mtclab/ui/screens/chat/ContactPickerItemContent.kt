/*
 * Builds the lazy-list item lambda for a contact picker, where each index looks up a user in items
 * and draws a clickable row. The shared groupMode flag decides both what a tap does and whether a
 * selection circle is drawn. The picked list holds the selected user ids and is read and changed
 * in place.
 */
package cn.belmedex.mtclab.ui.screens.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.belmedex.mtclab.chat.ChatUser
import cn.belmedex.mtclab.ui.viewmodel.ChatListViewModel

/**
 * Holds the ids of users to mark as online; the empty default marks nobody.
 */
class ContactPickerState(
    val online: Set<Int> = emptySet(),
)

// Row for one contact in the picker; in group mode a tap toggles the selection.
fun contactPickerItemContent(
    items: List<ChatUser>,
    groupMode: MutableState<Boolean>,
    viewModel: ChatListViewModel,
    onOpenChat: (Int) -> Unit,
    c: WxColors,
    picked: SnapshotStateList<Int>,
    st: State<ContactPickerState>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val u = items[index]
    val onClick: () -> Unit = remember(groupMode, u, viewModel, onOpenChat) {
        {
            // groupMode is read when the tap happens, not when the lambda is remembered, so one
            // cached handler follows later mode switches.
            if (groupMode.value) {
                // Toggles the id, so a second tap on the same contact removes it instead of adding
                // a duplicate.
                if (picked.contains(u.id)) picked.remove(u.id) else picked.add(u.id)
            } else {
                // Outside group mode a tap passes the user id and onOpenChat to the view model.
                viewModel.openDirect(u.id, onOpenChat)
            }
        }
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon and its tint follow whether picked contains this user's id.
        if (groupMode.value) {
            Icon(
                if (picked.contains(u.id)) Icons.Filled.CheckCircle else Icons.Outlined.Circle,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = if (picked.contains(u.id)) c.green else c.sub,
            )
            Spacer(Modifier.width(12.dp))
        }
        UserAvatar(viewModel.repo, u, 40.dp)
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(u.name, color = c.text, fontSize = 16.sp)
            Text(u.username, color = c.sub, fontSize = 12.sp)
        }
        // The online label shows only when this user's id is in the current state's online set.
        if (st.value.online.contains(u.id)) {
            Text("在线", color = c.green, fontSize = 12.sp)
        }
    }
    HorizontalDivider(modifier = Modifier.padding(start = 68.dp), thickness = 0.5.dp, color = c.divider)
}
