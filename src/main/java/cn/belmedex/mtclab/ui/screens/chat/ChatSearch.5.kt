package cn.belmedex.mtclab.ui.screens.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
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

// List sections of the global search dialog: users, groups, messages and the trailing rows.
private fun LazyListScope.globalSearchResults(
    query: String,
    users: List<ChatUser>,
    groups: List<Pair<ChatConv, String?>>,
    pager: SearchPager,
    colors: WxColors,
    onUserClick: (ChatUser) -> Unit,
    repository: ChatRepository,
    onConvClick: (ChatConv) -> Unit,
    state: ChatRepository.State,
    onMessageClick: (ChatMsg, String) -> Unit,
    onMore: () -> Unit,
) {
    // With an empty query only this hint and any passed-in users or groups are listed.
    if (query.isEmpty()) {
        item {
            Text(
                "可搜索联系人姓名或用户名、群聊名称、聊天记录里的文字和文件名",
                Modifier.padding(24.dp),
                color = colors.sub,
                fontSize = 13.sp
            )
        }
    }
    if (users.isNotEmpty()) {
        item {
            Text("联系人", Modifier.padding(horizontal = 16.dp, vertical = 8.dp), fontSize = 13.sp)
        }
        // The "u", "g" and "m" prefixes keep keys unique across the one lazy list, since a user, a
        // group and a message could share the same id.
        items(users.size, key = { "u" + users[it].id }) { i ->
            val user = users[i]
            // The click lambda is remembered per user and handler, so a row keeps the same lambda
            // across recompositions until either one changes.
            val onClick = remember(onUserClick, user) { { selectUser(onUserClick, user) } }
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(colors.bar)
                    .clickable(onClick = onClick)
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                UserAvatar(repository, user, 40.dp, user.name)
                Spacer(Modifier.width(12.dp))
                Column {
                    Text(highlight(user.name, query, colors.green), color = colors.text, fontSize = 16.sp)
                    // The username line is shown only when it, not the display name, matched.
                    if (user.username.contains(query, ignoreCase = true) &&
                        !user.name.contains(query, ignoreCase = true)
                    ) {
                        Text(
                            highlight("用户名：" + user.username, query, colors.green),
                            color = colors.sub,
                            fontSize = 12.sp
                        )
                    }
                }
            }
        }
    }
    if (groups.isNotEmpty()) {
        item {
            Text("群聊", Modifier.padding(horizontal = 16.dp, vertical = 8.dp), fontSize = 13.sp)
        }
        items(groups.size, key = { "g" + groups[it].first.id }) { i ->
            val (conv, snippet) = groups[i]
            // Remembered per conversation and handler, like the user rows.
            val onClick = remember(onConvClick, conv) { { selectConv(onConvClick, conv) } }
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(colors.bar)
                    .clickable(onClick = onClick)
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                ConvAvatar(repository, state, conv, 40.dp)
                Spacer(Modifier.width(12.dp))
                Column {
                    Text(
                        highlight(state.title(conv), query, colors.green),
                        color = colors.text,
                        fontSize = 16.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // A null snippet gives a single-line group row.
                    if (snippet != null) {
                        Text(highlight(snippet, query, colors.green), color = colors.sub, fontSize = 12.sp)
                    }
                }
            }
        }
    }
    // Message results are paged and only requested for a non-empty query, so the section and its
    // trailing rows are skipped otherwise.
    if (query.isNotEmpty()) {
        item {
            Text("聊天记录", Modifier.padding(horizontal = 16.dp, vertical = 8.dp), fontSize = 13.sp)
        }
        items(pager.items.size, key = { "m" + pager.items[it].id }) { i ->
            messageResultItem(pager, state, repository, query, onMessageClick, i)
        }
        // The empty notice is shown only once loading has finished with no items and no error, so
        // it never appears mid-load or next to an error.
        if (!pager.loading && pager.items.isEmpty() && pager.error == null) {
            item {
                Text(
                    "没有找到相关聊天记录",
                    Modifier.padding(16.dp),
                    color = colors.sub,
                    fontSize = 14.sp
                )
            }
        }
        // This row is added whenever the query is non-empty, even with zero items, so MoreRow
        // decides from the pager what to show.
        item {
            MoreRow(pager, onMore)
        }
    }
}
