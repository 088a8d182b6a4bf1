package cn.belmedex.mtclab.ui.screens.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import cn.belmedex.mtclab.chat.ChatRepository

// ── 全局搜索 ───────────────────────────────────────────────────
@Composable
fun GlobalSearchDialog(
    repository: ChatRepository,
    state: ChatRepository.State,
    onDismiss: () -> Unit,
    onOpenConv: (Int) -> Unit,
    onOpenUser: (Int) -> Unit,
    onJump: (Int, Int) -> Unit,
) {
    val colors = wxColors()
    var query by remember { mutableStateOf("") }
    // Every search uses the trimmed query, so a blank query gives empty local results.
    val q = query.trim()

    // Case-insensitive match on name or username, skipping inactive users and the current user; at
    // most 20, sorted by name.
    val contacts = remember(q, state.users) {
        if (q.isEmpty()) emptyList() else state.users.values
            .filter { it.active && it.id != state.me && (it.name.contains(q, true) || it.username.contains(q, true)) }
            .sortedBy { it.name }.take(20)
    }
    // 群聊：群名匹配，或群内成员名匹配（显示成员信息）
    val groupHits = remember(q, state.convs) {
        // A title match wins and carries no member note. Otherwise the first member whose name
        // contains the query is shown. Groups with neither are dropped, and at most 20 hits are
        // kept.
        if (q.isEmpty()) emptyList() else state.convs.values.filter { it.kind == "group" }.mapNotNull { c ->
            if (state.title(c).contains(q, true)) c to null
            else c.members.mapNotNull { state.users[it] }
                .firstOrNull { it.name.contains(q, true) }
                ?.let { c to "包含：${it.name}" }
        }.take(20)
    }
    val (sp, reloadMsg) = rememberServerSearch(repository, q, null, null)

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Column(Modifier.fillMaxSize().background(colors.dialogBg)) {
            SearchBar(query, "搜索联系人、群聊、聊天记录", { query = it }, onDismiss)
            LazyColumn(Modifier.weight(1f)) {
                searchResults(q, contacts, groupHits, sp, colors, onOpenUser, repository, onOpenConv, state, onJump, reloadMsg, this)
            }
        }
    }
}
