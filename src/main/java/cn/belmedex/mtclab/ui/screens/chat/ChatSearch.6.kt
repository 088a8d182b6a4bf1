package cn.belmedex.mtclab.ui.screens.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.belmedex.mtclab.chat.ChatConv
import cn.belmedex.mtclab.chat.ChatMsg
import cn.belmedex.mtclab.chat.ChatRepository
import cn.belmedex.mtclab.chat.ChatUser

// Search results hand the picked user or conversation on by id.
private fun openUser(onOpenUser: (String) -> Unit, u: ChatUser) {
    onOpenUser(u.id)
}

private fun openConv(onOpenConv: (String) -> Unit, c: ChatConv) {
    onOpenConv(c.id)
}

// One message hit of the global search; a click opens the message inside its conversation.
@Composable
private fun LazyItemScope.globalSearchItem(
    pager: SearchPager, state: ChatRepository.State, repo: ChatRepository,
    q: String, onOpenMsg: (String, String) -> Unit, idx: Int,
) {
    // idx must be a valid index into pager.items.
    val m = pager.items[idx]
    val cv = state.convs[m.conv]
    // When the message's conversation is missing from state.convs, a fixed fallback title is
    // shown, and the sender's avatar is drawn.
    val ct = cv?.let { state.title(it) } ?: "聊天"
    // Keyed on the callback and the message, so the click lambda is rebuilt only when either
    // changes.
    val click = remember(onOpenMsg, m) { { onOpenMsg(m.conv, m.id) } }
    MsgResultRow(repo, state, m, q, ct, cv, click)
}

@Composable
private fun MsgResultRow(
    repo: ChatRepository, state: ChatRepository.State, m: ChatMsg, q: String,
    convTitle: String?, groupConv: ChatConv?, onClick: () -> Unit,
) {
    val c = wxColors()
    Row(
        Modifier.fillMaxWidth().background(c.bar).clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The conversation avatar needs both a conversation and a title; otherwise the sender's
        // avatar is used.
        if (groupConv != null && convTitle != null) ConvAvatar(repo, state, groupConv, 40.dp)
        else UserAvatar(repo, state.users[m.sender], 40.dp, state.name(m.sender))
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Without a conversation title, the sender's name heads the row.
                Text(convTitle ?: state.name(m.sender), modifier = Modifier.weight(1f), color = c.text, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(listTime(m.at), color = c.time, fontSize = 11.sp)
            }
            // In group chats the sender's name goes in front of the snippet.
            val body = (if (convTitle != null && groupConv?.kind == "group") state.name(m.sender) + "：" else "") + snippet(m, q)
            Text(text = highlight(body, q, c.green), color = c.sub, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
    // Divider is inset by 68dp (16dp padding + 40dp avatar + 12dp spacer), so it starts under the
    // text column, not the avatar.
    Box(Modifier.fillMaxWidth().padding(start = 68.dp).height(0.5.dp).background(c.divider))
}
