/*
 * Shows a full-screen info page for one chat: a member grid, the group name, mute and pin
 * switches, search, clear-history and leave actions, plus one multi-select picker shared by
 * add-member and remove-member. ChatInfoDialog reads the conversation and the repository state,
 * and keeps local flags for which sub-dialog is open. Group edits and leaving go through its local
 * run helper, which shows the error text or a success toast and then runs a follow-up. Mute and
 * pin launch their calls directly with no toast. Clearing history is handed to the caller through
 * onClear, and onLeft fires only after a successful leave.
 */
package cn.belmedex.mtclab.ui.screens.chat

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.runtime.rememberCoroutineScope
import cn.belmedex.mtclab.chat.ChatConv
import cn.belmedex.mtclab.chat.ChatRepository
import kotlinx.coroutines.launch

// ── 聊天信息:群管理(改名/加人/踢人/退群)+ 双方的免打扰与置顶 ──────────────

@Composable
fun ChatInfoDialog(
    repo: ChatRepository, st: ChatRepository.State, conv: ChatConv,
    onDismiss: () -> Unit,
    onClear: () -> Unit,
    onLeft: () -> Unit,
    onSearch: () -> Unit = {}
) {
    // 整页独立视图，不使用平台默认的对话框宽度
    val C = wxColors()
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // 执行操作：block 返回错误文本则提示错误，否则提示 ok 并回调 after
    fun run(block: suspend () -> String?, ok: String? = null, after: () -> Unit = {}) {
        // The scope comes from rememberCoroutineScope, so a pending call is cancelled if this
        // dialog leaves the composition, and its toast and after callback then never run.
        scope.launch {
            // A null result means success; any non-null string is shown as the error, and after is
            // skipped.
            val err = block()
            // On the main thread: the call may resume on the HTTP client's thread.
            kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
            if (err != null) {
                Toast.makeText(ctx, err, Toast.LENGTH_SHORT).show()
            } else {
                if (ok != null) Toast.makeText(ctx, ok, Toast.LENGTH_SHORT).show()
                after()
            }
            }
        }
    }
    // Any kind other than the literal "group" is treated as a one-to-one chat, whose grid shows
    // conv.peer instead of the member list.
    val isGroup = conv.kind == "group"
    // Only the owner of a group gets the remove tile and the ownership-transfer wording in the
    // leave dialog.
    val isOwner = isGroup && conv.owner == st.me
    var showRename by remember { mutableStateOf(false) }
    // Null means no picker is open; the mode picks both the candidate list and the action run on
    // confirm.
    var pickerMode by remember { mutableStateOf<String?>(null) }   // "add" | "remove"
    var confirmLeave by remember { mutableStateOf(false) }
    var confirmClear by remember { mutableStateOf(false) }
    // compareByDescending on a Boolean puts true first, so the owner leads and the rest follow by
    // display name; members [7, 3, 9] with owner 9 give 9, then 3 and 7 in name order.
    val members = conv.members.sortedWith(compareByDescending<Int> { it == conv.owner }.thenBy { st.name(it) })

    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
      Column(Modifier.fillMaxSize().background(C.dialogBg)) {
        Row(Modifier.fillMaxWidth().background(C.bar).padding(horizontal = 4.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onDismiss) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = C.text) }
            Text(
                if (isGroup) "聊天信息(${conv.members.size})" else "聊天信息",
                modifier = Modifier.weight(1f), color = C.text, fontSize = 17.sp, fontWeight = FontWeight.Medium,
                textAlign = androidx.compose.ui.text.style.TextAlign.Center
            )
            // Matches the back button's 48dp touch size so the weighted title stays centred across
            // the bar.
            Spacer(Modifier.width(48.dp))
        }
        // Takes all height below the top bar and scrolls on its own, so the bar stays fixed.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
        // 成员网格
        val gridItems: List<Any> = (if (isGroup) members else listOfNotNull(conv.peer)) +
            (if (isGroup) listOf("add") else emptyList()) + (if (isOwner && members.size > 1) listOf("remove") else emptyList())
        // gridItems mixes Int ids (members, or the single peer, which is dropped if null) with the
        // string tiles "add" for groups and "remove" for an owner with more than one member; an
        // owner of 3 members gets 5 items.
        Column(Modifier.fillMaxWidth().background(C.bar).padding(12.dp, 14.dp)) {
            // Rows of five; 7 items give one row of 5 and one row of 2.
            gridItems.chunked(5).forEach { line ->
                Row(Modifier.fillMaxWidth().padding(vertical = 6.dp),
                    horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    line.forEach { item ->
                        Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                            // Type decides the cell: an Int is a person, anything else is an add
                            // or remove tile.
                            when (item) {
                                is Int -> {
                                    UserAvatar(repo, st.users[item], 52.dp, st.name(item))
                                    // Prefers the user record's name and falls back to st.name for
                                    // ids missing from st.users.
                                    Text("${st.users[item]?.name ?: st.name(item)}", color = C.sub, fontSize = 12.sp, maxLines = 1,
                                        overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis, modifier = Modifier.padding(start = 2.dp, top = 4.dp, end = 2.dp))
                                    if (isGroup && item == conv.owner) Text("群主", color = C.green, fontSize = 10.sp)
                                }
                                else -> {
                                    // Any tile other than "add" opens remove mode.
                                    Box(Modifier.size(52.dp).clip(RoundedCornerShape(6.dp))
                                        .border(1.dp, C.time.copy(alpha = 0.5f), RoundedCornerShape(6.dp))
                                        .clickable { pickerMode = if (item == "add") "add" else "remove" },
                                        contentAlignment = Alignment.Center) {
                                        Icon(if (item == "add") Icons.Filled.Add else Icons.Filled.Remove,
                                            if (item == "add") "添加成员" else "移出成员",
                                            modifier = Modifier.size(26.dp), tint = C.sub)
                                    }
                                    // A blank caption gives the tile the same height as member
                                    // cells, which carry a name line.
                                    Text(" ", fontSize = 12.sp)
                                }
                            }
                        }
                    }
                    // Fills a short last row with weighted spacers so each cell keeps a fifth of
                    // the width; a row of 2 gets 3 spacers.
                    repeat(5 - line.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }

        Spacer(Modifier.height(10.dp))
        // 群名
        if (isGroup) {
            // A null or blank title shows 未命名; tapping opens the rename dialog.
            InfoRow("群聊名称", conv.title?.takeIf { it.isNotBlank() } ?: "未命名") { showRename = true }
            Spacer(Modifier.height(10.dp))
        }
        // 双方各自拥有的开关
        SwitchRow("消息免打扰", st.muted.contains(conv.id)) { v -> scope.launch { setConvMuted(repo, conv, v) } }
        // Mute is read from st.muted and pin from conv; SwitchRow keeps no state, so a switch only
        // moves once the caller passes in a changed state.
        SwitchRow("置顶聊天", conv.pinned) { v -> scope.launch { setConvPinned(repo, conv, v) } }
        Spacer(Modifier.height(10.dp))
        InfoRow("查找聊天记录", null, onSearch)
        Spacer(Modifier.height(10.dp))
        // Only raises the confirmation; the actual clearing is left to the caller's onClear.
        InfoRow("清空聊天记录", null) { confirmClear = true }
        if (isGroup) {
            Spacer(Modifier.height(10.dp))
            Box(Modifier.fillMaxWidth().background(C.bar).clickable { confirmLeave = true }.padding(vertical = 15.dp),
                contentAlignment = Alignment.Center) { Text("退出群聊", color = C.red, fontSize = 16.sp) }
        }
        // Adds the navigation-bar inset on top of a 30dp gap so the last row is not covered.
        Spacer(Modifier.navigationBarsPadding().height(30.dp))
        }
      }
    }

    // name is remembered only while this dialog is composed, so each opening starts from the
    // current title.
    if (showRename) {
        var name by remember { mutableStateOf(conv.title ?: "") }
        // Save needs a non-blank name whose trimmed form differs from the title; input is capped
        // at 100 chars, and the dialog closes before the call so the toast reports the outcome.
        AlertDialog(onDismissRequest = { showRename = false },
            confirmButton = { TextButton(onClick = {
                showRename = false; run({ updateGroupName(repo, conv, name) }, "已修改群名") }, enabled = name.isNotBlank() && name.trim() != conv.title) { Text("保存") } },
            dismissButton = { TextButton(onClick = { showRename = false }) { Text("取消") } },
            title = { Text("修改群名") },
            text = { OutlinedTextField(value = name, onValueChange = { name = it.take(100) }, singleLine = true, label = { Text("群名") }) }
        )
    }
    // onClear is called directly, without run, so no toast or error handling happens here.
    if (confirmClear) {
        AlertDialog(onDismissRequest = { confirmClear = false },
            confirmButton = { TextButton(onClick = { confirmClear = false; onClear() }) { Text("清空", color = C.red) } },
            dismissButton = { TextButton(onClick = { confirmClear = false }) { Text("取消") } },
            title = { Text("清空聊天记录") },
            text = { Text("清空后将删除这台设备上的本地聊天记录，不影响对方，也无法恢复。") })
    }
    // onLeft runs through run's after, so only when leaveChatGroup returns null; the
    // owner-transfer line is display text only.
    if (confirmLeave) {
        AlertDialog(onDismissRequest = { confirmLeave = false },
            confirmButton = { TextButton(onClick = {
                confirmLeave = false; run({ leaveChatGroup(repo, conv) }, "已退出群聊") { onLeft() } }) { Text("退出", color = C.red) } },
            dismissButton = { TextButton(onClick = { confirmLeave = false }) { Text("取消") } },
            title = { Text("退出群聊") },
            text = { Text(if (isOwner && members.size > 1) "你是群主，退出后群主将转给最早入群的成员。退出后不会再收到此群聊的消息。"
                else "退出后不会再收到此群聊的消息。") })
    }
    // Add mode lists active users who are not me and not already members, sorted by name; remove
    // mode keeps the owner-first member order, leaves out me and drops ids with no user record.
    pickerMode?.let { mode ->
        val candidates = if (mode == "add") st.users.values.filter { it.active && it.id != st.me && it.id !in conv.members }
                .sortedBy { it.name }.map { it.id to it.name }
        else members.filter { it != st.me }.mapNotNull { st.users[it] }.map { it.id to it.name }
        // pickerMode is cleared before the call, so the picker closes at once; the toast counts
        // picked.size.
        MemberPicker(repo, if (mode == "add") "选择联系人" else "移出成员", candidates,
            if (mode == "add") "添加" else "移出", danger = mode == "remove",
            onDismiss = { pickerMode = null },
            onConfirm = { picked -> pickerMode = null
                if (mode == "add") run({ updateGroupMembers(repo, conv, picked) }, "已添加 ${picked.size} 人")
                else run({ removeGroupMembers(repo, conv, picked) }, "已移出 ${picked.size} 人") }
        )
    }
}

/**
 * A full-width clickable row: label on the left, optional value on the right, ellipsized, then a
 * chevron; weight(1f, false) lets the value shrink into the free space without forcing it to fill.
 */
@Composable
private fun InfoRow(label: String, value: String?, onClick: () -> Unit) {
    val C = wxColors()
    Row(Modifier.fillMaxWidth().background(C.bar).clickable(onClick = onClick)
        .padding(horizontal = 16.dp, vertical = 15.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = C.text, fontSize = 16.sp)
        Spacer(Modifier.weight(1f))
        if (value != null) Text(value, color = C.sub, fontSize = 15.sp, maxLines = 1,
            overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis, modifier = Modifier.padding(start = 16.dp).weight(1f, false))
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, Modifier.size(20.dp), tint = C.time)
    }
}

/**
 * A stateless row: tapping the row sends !on, the switch sends its new value, and both go through
 * onChange.
 */
@Composable
private fun SwitchRow(label: String, on: Boolean, onChange: (Boolean) -> Unit) {
    val C = wxColors()
    Row(Modifier.fillMaxWidth().background(C.bar).clickable { onChange(!on) }
        .padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f), color = C.text, fontSize = 16.sp)
        Switch(checked = on, onCheckedChange = onChange, colors = SwitchDefaults.colors(
            checkedThumbColor = Color.White, checkedTrackColor = C.green))
    }
}

/** 从联系人中多选（加人/踢人共用），可按名字/用户名筛选。onConfirm 返回所选全部 uid */
@Composable
private fun MemberPicker(repo: ChatRepository, title: String, people: List<Pair<Int, String>>, confirmText: String,
                         danger: Boolean, onDismiss: () -> Unit, onConfirm: (List<Int>) -> Unit) {
    val C = wxColors()
    var q by remember { mutableStateOf("") }
    // Picked uids in tap order; the picker leaves the composition when pickerMode is null, so each
    // opening starts empty.
    var sel by remember { mutableStateOf(listOf<Int>()) }
    // Reads the repository state once per recomposition, for username matching and avatars.
    val st = repo.state.value
    // A blank query keeps everyone; otherwise the trimmed text is matched case-insensitively
    // against the display name or the username, so "  li " finds the name "Li Wei" or the username
    // "lina".
    val ql = q.trim()
    val filtered = people.filter { (uid, name) -> q.isBlank() || name.contains(ql, true) || (st.users[uid]?.username ?: "").contains(ql, true) }
    // 与聊天信息页同样的全屏视图
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.fillMaxSize().background(C.dialogBg)) {
            // 顶栏:取消 / 标题 / 确定(已选人数)
            Row(Modifier.fillMaxWidth().background(C.bar).padding(horizontal = 4.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onDismiss) { Text("取消", color = C.text, fontSize = 16.sp) }
                Text(title, modifier = Modifier.weight(1f), color = C.text, fontSize = 17.sp, fontWeight = FontWeight.Medium,
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center)
                // Confirm uses red for removal and green for adding, dimmed to 40% and disabled
                // while nothing is picked; the label then shows the count, such as 添加(3).
                val accent = if (danger) C.red else C.green
                Box(Modifier.padding(end = 8.dp).clip(RoundedCornerShape(4.dp))
                    .background(if (sel.isEmpty()) accent.copy(alpha = 0.4f) else accent)
                    .clickable(enabled = sel.isNotEmpty()) { onConfirm(sel) }
                    .padding(horizontal = 12.dp, vertical = 7.dp)) {
                    Text(if (sel.isEmpty()) confirmText else "$confirmText(${sel.size})", color = Color.White, fontSize = 14.sp)
                }
            }
            // 搜索框
            Box(Modifier.fillMaxWidth().padding(10.dp).clip(RoundedCornerShape(6.dp)).background(C.input)
                .padding(horizontal = 12.dp, vertical = 9.dp)) {
                // The hint is drawn under the field in the same Box only while the query is empty.
                if (q.isEmpty()) Text("搜索姓名或用户名", color = C.sub, fontSize = 15.sp)
                BasicTextField(value = q, onValueChange = { q = it }, textStyle = TextStyle(color = C.text, fontSize = 15.sp),
                    cursorBrush = SolidColor(C.green), singleLine = true, modifier = Modifier.fillMaxWidth())
            }
            // Tells "no one to choose" apart from "no one matches the query".
            if (filtered.isEmpty()) Text(if (people.isEmpty()) "没有可选的人" else "没有匹配的人",
                Modifier.fillMaxWidth().padding(30.dp), color = C.sub, fontSize = 14.sp,
                textAlign = androidx.compose.ui.text.style.TextAlign.Center)
            LazyColumn(Modifier.weight(1f)) {
                // Rows are keyed by uid, so uids in people must be unique, and rows keep their
                // identity as the filter changes.
                items(filtered.size, key = { filtered[it].first }) { i ->
                    val (uid, name) = filtered[i]
                    val on = uid in sel
                    // sel is not cleared by filtering, so picks hidden by the current query are
                    // still sent on confirm.
                    Row(Modifier.fillMaxWidth().background(C.bar).clickable { sel = if (on) sel - uid else sel + uid }
                        .padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                        // 选中圆形对勾
                        Box(Modifier.size(22.dp).clip(RoundedCornerShape(11.dp))
                            .background(if (on) (if (danger) C.red else C.green) else C.time.copy(alpha = 0.25f)),
                            contentAlignment = Alignment.Center) {
                            if (on) androidx.compose.material3.Icon(androidx.compose.material.icons.Icons.Filled.Check, "已选",
                                modifier = Modifier.size(15.dp), tint = androidx.compose.ui.graphics.Color.White)
                        }
                        Spacer(Modifier.width(10.dp))
                        UserAvatar(repo, st.users[uid], 40.dp, name)
                        Spacer(Modifier.width(12.dp))
                        Text(name, color = C.text, fontSize = 16.sp)
                    }
                    // The divider starts at 98dp: 14 padding + 22 check + 10 gap + 40 avatar + 12
                    // gap, lining up with the name text.
                    Box(Modifier.fillMaxWidth().padding(start = 98.dp).height(0.5.dp).background(C.divider))
                }
            }
        }
    }
}
