/*
 * Screen for choosing people to chat with. A tap opens a one-to-one chat, and group mode collects
 * several people and a title into a new group. The people list is worked out on each recomposition
 * from the ViewModel's repository state: active, non-system users other than me, filtered by the
 * search box and sorted by name. Group mode and the picked ids are local remembered state, and the
 * row content receives them so each row can act on the mode. Toasts from the ViewModel are
 * collected for as long as the screen is composed.
 */
package cn.belmedex.mtclab.ui.screens.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import cn.belmedex.mtclab.ui.viewmodel.ChatListViewModel

/**
 * 通讯录：点一个人打开与他的单聊；「发起群聊」切到多选，填群名后「完成」建群并打开。
 */
@Composable
fun ContactPickerScreen(
    onBack: () -> Unit,
    onOpenChat: (Int) -> Unit,
    viewModel: ChatListViewModel = hiltViewModel(),
) {
    val c = wxColors()
    val ctx = LocalContext.current
    val repoState = viewModel.state.collectAsState()
    // Picked ids are kept in a snapshot list, so adding or removing one recomposes the header
    // count and the rows.
    val groupMode = remember { mutableStateOf(false) }
    val picked = remember { mutableStateListOf<Int>() }
    var title by remember { mutableStateOf("") }
    var q by remember { mutableStateOf("") }
    // The derived state is read from the repository's online value, so it is recomputed only when
    // that value changes.
    val st = remember { derivedStateOf { ContactPickerState(repoState.value.online) } }

    // The collector runs while this screen is in composition and restarts only if a different
    // ViewModel instance is passed in.
    LaunchedEffect(viewModel) { viewModel.toast.collect(ContactPickerToastCollector(ctx)) }

    val s = repoState.value
    // The query is trimmed, so spaces alone count as no search. Matching ignores case and checks
    // both the name and the username.
    val ql = q.trim()
    // Active people other than me, by name; the search matches the name or the username.
    val items = s.users.values
        .filter { it.active && it.id != s.me && !it.system }
        .filter { ql.isEmpty() || it.name.contains(ql, true) || it.username.contains(ql, true) }
        .sortedBy { it.name }

    Column(Modifier.fillMaxSize().background(c.bg)) {
        Row(Modifier.fillMaxWidth().background(c.bar).statusBarsPadding().padding(horizontal = 4.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // In group mode, back leaves group mode and clears the picks instead of leaving the
            // screen.
            IconButton(onClick = { if (groupMode.value) { groupMode.value = false; picked.clear() } else onBack() }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = c.text)
            }
            Text(if (groupMode.value) "发起群聊" else "通讯录", color = c.text, fontSize = 17.sp, fontWeight = FontWeight.Medium,
                modifier = Modifier.weight(1f), textAlign = TextAlign.Center)
            if (groupMode.value) {
                // The button needs at least one pick. The title is trimmed and may be empty, since
                // the field says the name is optional. onOpenChat is passed to createGroup.
                TextButton(enabled = picked.isNotEmpty(), onClick = {
                    viewModel.createGroup(title.trim(), picked.toList(), onOpenChat)
                }) { Text(if (picked.isEmpty()) "完成" else "完成(${picked.size})", color = if (picked.isEmpty()) c.sub else c.green) }
            } else {
                TextButton(onClick = { groupMode.value = true }) { Text("发起群聊", color = c.green) }
            }
        }
        if (groupMode.value) {
            // The group title is capped at 100 characters as it is typed.
            OutlinedTextField(value = title, onValueChange = { title = it.take(100) }, singleLine = true,
                label = { Text("群名（可不填）") },
                modifier = Modifier.fillMaxWidth().background(c.bar).padding(horizontal = 12.dp, vertical = 6.dp))
        }
        Box(Modifier.fillMaxWidth().padding(10.dp).clip(RoundedCornerShape(6.dp)).background(c.input)
            .padding(horizontal = 12.dp, vertical = 9.dp)) {
            // The hint is drawn under the field only while the query is empty, acting as a
            // placeholder.
            if (q.isEmpty()) Text("搜索姓名或用户名", color = c.sub, fontSize = 15.sp)
            BasicTextField(value = q, onValueChange = { q = it }, textStyle = TextStyle(color = c.text, fontSize = 15.sp),
                cursorBrush = SolidColor(c.green), singleLine = true, modifier = Modifier.fillMaxWidth())
        }
        // The empty message tells "nobody to pick" apart from "no match for the search" by whether
        // a trimmed query exists.
        if (items.isEmpty()) Text(if (ql.isEmpty()) "没有可选的人" else "没有匹配的人",
            Modifier.fillMaxWidth().padding(30.dp), color = c.sub, fontSize = 14.sp, textAlign = TextAlign.Center)
        LazyColumn(Modifier.weight(1f).background(c.listBg)) {
            // The id selector and the current list go to ContactPickerKeyAt for the row keys. The
            // row content gets the mode, the picks and the derived state, so it can pick or open a
            // chat.
            items(items.size, key = ContactPickerKeyAt({ it.id }, items), contentType = ContactPickerItemType(ContactPickerNoKey, items),
                itemContent = contactPickerItemContent(items, groupMode, viewModel, onOpenChat, c, picked, st))
        }
    }
}
