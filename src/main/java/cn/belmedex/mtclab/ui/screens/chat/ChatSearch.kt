/*
 * Provides the chat search screens: a full-screen global dialog that matches contacts and group
 * chats locally and messages through the server, and a per-conversation dialog that searches text
 * or lists the chat's images, videos and files. Both dialogs keep the query in Compose state and
 * pass it, trimmed, to rememberServerSearch. That function debounces changes and fills a shared
 * SearchPager with the first page, and later pages come from the loader it returns. The lists read
 * the pager's items, loading, next and error fields to choose between results, empty notices, a
 * spinner and a load-more row, while highlight and snippet shape each hit's text around the match.
 */
package cn.belmedex.mtclab.ui.screens.chat

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import cn.belmedex.mtclab.chat.ChatMsg
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import androidx.compose.foundation.clickable
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.rememberCoroutineScope
import cn.belmedex.mtclab.chat.ChatRepository
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.text.style.TextOverflow
import cn.belmedex.mtclab.chat.ChatConv
import cn.belmedex.mtclab.chat.ChatUser
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.ui.platform.LocalContext
import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import cn.belmedex.mtclab.chat.VideoThumbs
import coil.compose.AsyncImage
import coil.request.ImageRequest
import androidx.compose.material.icons.filled.InsertDriveFile

// Builds highlighted search results and trims message text into
// short snippets around a search match.
fun highlight(text: String, q: String, color: Color): AnnotatedString = buildAnnotatedString {
    // The full text is appended first so styles can be laid over its ranges; a blank query leaves
    // it unstyled.
    append(text)
    if (q.isBlank()) return@buildAnnotatedString
    // Matching ignores case and each search resumes after the previous match, so matches never
    // overlap: for "Hello hello" with q "hello" the ranges 0..5 and 6..11 turn green, while "aaa"
    // with q "aa" colours only 0..2.
    var idx = text.indexOf(q, ignoreCase = true)
    while (idx >= 0) { addStyle(SpanStyle(color = color), idx, idx + q.length); idx = text.indexOf(q, idx + q.length, ignoreCase = true) }
}

/**
 * Returns the plain line shown under a message hit: the text for text messages, otherwise the
 * message's preview, with null becoming empty and newlines turned into spaces so it fits one line.
 */
private fun snippet(m: ChatMsg, q: String): String {
    val base = ((if (m.kind == "text") m.text else m.preview()) ?: "").replace('\n', ' ')
    var s = base
    val i = if (q.isBlank()) -1 else base.indexOf(q, ignoreCase = true)
    // When the match starts past index 18 the head is cut so 12 characters of context remain
    // before it, behind an ellipsis: a match at 30 gives "…" plus base from index 18, putting the
    // match at position 13. Earlier matches, no match and a blank query keep the whole text and
    // leave overflow to the caller's single-line ellipsis.
    if (i > 18) s = "…" + base.substring(i - 12)
    return s
}

/** 微信风格搜索栏：左搜索放大镜 + 输入框，右「取消」。进入后自动聚焦并弹键盘。 */
@Composable
private fun SearchBar(
    query: String,
    hint: String,
    onChange: (String) -> Unit,
    onCancel: () -> Unit,
) {
    val wx = wxColors()
    // The requester is remembered so the same instance stays attached to the text field across
    // recompositions.
    val fr = remember { FocusRequester() }
    // 自动打开键盘：延后 150ms 请求焦点，失败静默
    LaunchedEffect(Unit) {
        delay(150)
        runCatching { fr.requestFocus() }
    }
    // The outer row paints the bar colour; the inner rounded row is the input pill and takes all
    // the width left of the cancel button.
    Row(
        Modifier
            .fillMaxWidth()
            .background(wx.bar)
            .padding(start = 10.dp, end = 2.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            Modifier
                .weight(1f)
                .clip(RoundedCornerShape(6.dp))
                .background(wx.input)
                .padding(horizontal = 10.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.Search, null, Modifier.size(18.dp), tint = wx.sub)
            Spacer(Modifier.width(6.dp))
            // Hint and field share one Box, so the hint sits under the field and is drawn only
            // while the query is empty, acting as a placeholder.
            Box(Modifier.weight(1f)) {
                if (query.isEmpty())
                    Text(hint, color = wx.sub, fontSize = 15.sp)
                // The field is controlled: it shows query and reports edits through onChange, so
                // the text only changes once the caller stores the new value.
                BasicTextField(
                    value = query, onValueChange = onChange,
                    modifier = Modifier.fillMaxWidth().focusRequester(fr),
                    textStyle = TextStyle(color = wx.text, fontSize = 15.sp),
                    singleLine = true,
                    cursorBrush = SolidColor(wx.green),
                )
            }
        }
        // Cancel only calls onCancel; the bar itself never clears the text.
        TextButton(onClick = onCancel) {
            Text("取消", color = wx.green, fontSize = 16.sp)
        }
    }
}

/**
 * Grey 13sp header on the page background, indented 16dp like the result rows.
 */
@Composable
private fun SectionTitle(text: String) {
    val colors = wxColors()
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.bg)
            .padding(start = 16.dp, top = 12.dp, end = 0.dp, bottom = 6.dp),
        color = colors.sub,
        fontSize = 13.sp,
    )
}

/** 服务器搜索状态：query/conv/kind 变化（防抖）重置并取首页，返回值的第二项拉下一页。 */
@Composable
private fun rememberServerSearch(
    repository: ChatRepository,
    query: String,
    conv: Int?,
    kind: String?,
): Pair<SearchPager, () -> Unit> {
    // The pager is remembered per call site and mutated in place, so every recomposition returns
    // the same instance and the lists read its fields directly.
    val pager = remember { SearchPager() }
    val scope = rememberCoroutineScope()
    // The effect is keyed on query, conv and kind; any change cancels a running one, including one
    // still waiting in delay, which is what makes the 400 ms wait a debounce.
    LaunchedEffect(query, conv, kind) {
        // Results are cleared before the blank check, so emptying the box also empties the list
        // instead of leaving the old page.
        pager.items = emptyList()
        pager.next = 0
        pager.error = null
        // With no text and no kind there is nothing to ask, so no request is made; a kind alone,
        // as in the media grids, is enough to search.
        if (query.isBlank() && kind == null) {
            return@LaunchedEffect
        }
        delay(400)
        pager.loading = true
        val resp = repository.search(query.trim(), conv, kind)
        pager.loading = false
        if (resp.ok) {
            pager.items = resp.messages
            // next stays 0 when the server reports no more pages; MoreRow and the loader treat 0
            // as the end.
            pager.next = if (resp.more) resp.next else 0
        } else {
            pager.error = resp.error
        }
    }
    // The loader is rebuilt only when its keys change, so it captures the current query and
    // filters; it does nothing while a request is in flight or when next is 0, which keeps
    // repeated calls from starting overlapping page requests.
    val more = remember(scope, repository, query, conv, kind) {
        {
            if (!pager.loading && pager.next > 0) {
                // The page request runs in the composition's coroutine scope, so it is cancelled
                // if the dialog leaves composition.
                scope.launch { serverSearchMore(pager, repository, query, conv, kind) }
            }
        }
    }
    return pager to more
}

@Composable
private fun MoreRow(pager: SearchPager, onMore: () -> Unit) {
    val colors = wxColors()
    // Branches are checked in order: a spinner while loading, else a tap row while another page
    // exists, else the error text; with none of these the row draws nothing.
    when {
        pager.loading -> Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                color = colors.sub,
                strokeWidth = 2.dp,
            )
        }

        pager.next > 0 -> Text(
            text = "继续搜索更早的记录",
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onMore() }
                .padding(16.dp),
            color = colors.green,
            fontSize = 14.sp,
        )

        pager.error != null -> Text(
            text = pager.error!!,
            modifier = Modifier.padding(16.dp),
            color = colors.red,
            fontSize = 14.sp,
        )
    }
}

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
    // Every match below uses the trimmed text, while the search bar keeps showing the raw query
    // with its spaces.
    val q = query.trim()

    // Contacts are matched locally: active users other than the current user whose name or
    // username contains q, ignoring case, sorted by name and capped at 20; the list is recomputed
    // only when q or the user map changes.
    val contacts = remember(q, state.users) {
        if (q.isEmpty()) emptyList() else state.users.values
            .filter { it.active && it.id != state.me && (it.name.contains(q, true) || it.username.contains(q, true)) }
            .sortedBy { it.name }.take(20)
    }
    // 群聊：群名匹配，或群内成员名匹配（显示成员信息）
    val groupHits = remember(q, state.convs, state.users) {
        // Only group conversations are checked. A title match yields a null label; otherwise the
        // first member, in member order, whose name matches yields a label naming that member, and
        // groups with neither are dropped before the cap of 20.
        if (q.isEmpty()) emptyList() else state.convs.values.filter { it.kind == "group" }.mapNotNull { c ->
            if (state.title(c).contains(q, true)) c to null
            else c.members.mapNotNull { state.users[it] }
                .firstOrNull { it.name.contains(q, true) }
                ?.let { c to "包含：${it.name}" }
        }.take(20)
    }
    // Server message search spans all conversations with no kind filter, so it starts only once q
    // is non-blank.
    val (sp, reloadMsg) = rememberServerSearch(repository, q, null, null)

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Column(Modifier.fillMaxSize().background(colors.dialogBg)) {
            // Cancel dismisses the whole dialog.
            SearchBar(query, "搜索联系人、群聊、聊天记录", { query = it }, onDismiss)
            LazyColumn(Modifier.weight(1f)) {
                globalSearchResults(q, contacts, groupHits, sp, colors, onOpenUser, repository, onOpenConv, state, onJump, reloadMsg)
            }
        }
    }
}

// List sections of the global search dialog: users, groups, messages and the trailing rows.
private fun LazyListScope.globalSearchResults(
    query: String,
    users: List<ChatUser>,
    groups: List<Pair<ChatConv, String?>>,
    pager: SearchPager,
    colors: WxColors,
    onUserClick: (Int) -> Unit,
    repository: ChatRepository,
    onConvClick: (Int) -> Unit,
    state: ChatRepository.State,
    onMessageClick: (Int, Int) -> Unit,
    onMore: () -> Unit,
) {
    // An empty query shows only the usage hint: contacts and groups are empty then and the message
    // section below is skipped.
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
        // Keys are prefixed u, g and m so a user, a conversation and a message with the same
        // numeric id do not clash in the one LazyColumn.
        items(users.size, key = { "u" + users[it].id }) { i ->
            val user = users[i]
            // The click lambda is remembered per user, so a row keeps the same instance while
            // neither the callback nor the user changes.
            val onClick = remember(onUserClick, user) { { openUser(onUserClick, user) } }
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
            val onClick = remember(onConvClick, conv) { { openConv(onConvClick, conv) } }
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
                    // Rows matched by title have a null label and show only the highlighted title.
                    if (snippet != null) {
                        Text(highlight(snippet, query, colors.green), color = colors.sub, fontSize = 12.sp)
                    }
                }
            }
        }
    }
    if (query.isNotEmpty()) {
        item {
            Text("聊天记录", Modifier.padding(horizontal = 16.dp, vertical = 8.dp), fontSize = 13.sp)
        }
        items(pager.items.size, key = { "m" + pager.items[it].id }) { i ->
            globalSearchItem(pager, state, repository, query, onMessageClick, i)
        }
        // The empty notice waits until loading has ended and no error is set; an error is shown by
        // MoreRow instead.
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
        // MoreRow closes the message section whenever a query exists, drawing the spinner, the
        // load-more link or the error from the pager's state.
        item {
            MoreRow(pager, onMore)
        }
    }
}

// Search results hand the picked user or conversation on by id.
private fun openUser(onOpenUser: (Int) -> Unit, u: ChatUser) {
    onOpenUser(u.id)
}

private fun openConv(onOpenConv: (Int) -> Unit, c: ChatConv) {
    onOpenConv(c.id)
}

// One message hit of the global search; a click opens the message inside its conversation.
@Composable
private fun LazyItemScope.globalSearchItem(
    pager: SearchPager, state: ChatRepository.State, repo: ChatRepository,
    q: String, onOpenMsg: (Int, Int) -> Unit, idx: Int,
) {
    val m = pager.items[idx]
    // The conversation is looked up in local state; when it is unknown the row is titled "聊天" and,
    // with no conversation, falls back to the sender's avatar.
    val cv = state.convs[m.conv]
    val ct = cv?.let { state.title(it) } ?: "聊天"
    // A click hands the message's conversation id and message id to onOpenMsg.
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
        // A conversation avatar is shown whenever a conversation and title are both passed,
        // whatever its kind; the conversation search passes neither, so its rows show the sender's
        // avatar and name.
        if (groupConv != null && convTitle != null) ConvAvatar(repo, state, groupConv, 40.dp)
        else UserAvatar(repo, state.users[m.sender], 40.dp, state.name(m.sender))
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(convTitle ?: state.name(m.sender), modifier = Modifier.weight(1f), color = c.text, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(listTime(m.at), color = c.time, fontSize = 11.sp)
            }
            // In group chats the sender's name goes in front of the snippet.
            val body = (if (convTitle != null && groupConv?.kind == "group") state.name(m.sender) + "：" else "") + snippet(m, q)
            // The sender prefix above needs a title, so rows from the conversation search show the
            // snippet alone; highlighting runs on the prefixed text, so a match inside the
            // sender's name is coloured too.
            Text(text = highlight(body, q, c.green), color = c.sub, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
    // The divider starts at 68dp, the 16dp padding plus the 40dp avatar plus the 12dp spacer, so
    // it lines up with the text column.
    Box(Modifier.fillMaxWidth().padding(start = 68.dp).height(0.5.dp).background(c.divider))
}

@Composable
fun ConvSearchDialog(
    repository: ChatRepository,
    state: ChatRepository.State,
    conv: cn.belmedex.mtclab.chat.ChatConv,
    onDismiss: () -> Unit,
    onJump: (Int) -> Unit,
    onImage: (ChatMsg) -> Unit,
    onVideo: (ChatMsg) -> Unit,
) {
    val c = wxColors()
    // The context feeds the thumbnail requests and file downloads further down.
    val ctx = LocalContext.current
    // 搜索词做用户输入，初始就给成空串
    val searchText = remember { mutableStateOf("") }
    // 类型筛选（image / video / file）；为 null 时按输入框内容搜索
    val kind = remember { mutableStateOf<String?>(null) }

    // The trimmed text drives both the server search and highlighting; the field itself keeps the
    // raw text.
    val trimmed = searchText.value.trim()
    // Because the kind state is a key of the search, picking or clearing a filter restarts it from
    // the first page.
    val (pager, retry) = rememberServerSearch(repository, trimmed, conv.id, kind.value)

    // The callbacks are passed on under other names: onImage becomes onItemClick, onVideo becomes
    // onFileOpen and onJump becomes onFilterChange.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // Image hits open the viewer, video hits the player, and any other hit jumps to the
        // message.
        convSearchContent(
            colors = c, onBack = onDismiss,
            query = trimmed, pager = pager, onLoadMore = retry,
            onItemClick = onImage, onFileOpen = onVideo,
            context = ctx, repository = repository, repoState = state, onFilterChange = onJump,
            searchTextState = searchText, typeState = kind,
        )
    }
}

// 搜索对话框主体：搜索条、类型按钮、结果列表 / 缩略图网格
@Composable
private fun convSearchContent(
    colors: WxColors, onBack: () -> Unit,
    query: String, pager: SearchPager, onLoadMore: () -> Unit,
    onItemClick: (ChatMsg) -> Unit, onFileOpen: (ChatMsg) -> Unit,
    context: Context, repository: ChatRepository, repoState: ChatRepository.State,
    onFilterChange: (Int) -> Unit,
    searchTextState: MutableState<String>, typeState: MutableState<String?>,
) {
    // Both states are read and written through delegates, so changes made here reach the dialog
    // that owns them.
    var searchText by searchTextState
    var type by typeState
    // The bar's change handler is remembered with no keys and stays correct because it writes
    // through the delegated states rather than captured values.
    Column(Modifier.fillMaxSize().background(colors.dialogBg)) {
        // 填搜索词自动取消类型过滤
        SearchBar(searchText, "搜索", remember { { v: String -> searchText = v; if (v.isNotBlank()) type = null } }, onBack)

        // 类型按钮（查询为空时显示）
        if (query.isEmpty()) {
            // The three chips appear only while the trimmed query is empty; the selected one gets
            // a light green background, green text and medium weight.
            Row(
                Modifier.fillMaxWidth().background(colors.bar).padding(vertical = 6.dp),
                horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top,
            ) {
                listOf("image" to "图片", "video" to "视频", "file" to "文件").forEach { (t, lab) ->
                    val sel = type == t
                    Text(lab, Modifier.clip(RoundedCornerShape(14.dp))
                        .background(if (sel) colors.green.copy(0.12f) else Color.Transparent)
                        .clickable { toggleSearchKind(t, typeState) }
                        .padding(horizontal = 18.dp, vertical = 6.dp),
                        color = if (sel) colors.green else colors.text, fontSize = 15.sp,
                        fontWeight = if (sel) FontWeight.Medium else FontWeight.Normal)
                }
            }
        }

        // No text and no filter shows the usage hint, an image or video filter shows the grid, and
        // anything else, typed text or the file filter, shows the list.
        if (query.isEmpty() && type == null) {
            Text("输入关键词搜索本聊天的文字和文件名，或按 图片 / 视频 / 文件 查看", Modifier.padding(24.dp), color = colors.sub, fontSize = 13.sp)
        } else if (type == "image" || type == "video") {
            // The empty notice sits above the grid and appears only after loading ends.
            if (!pager.loading && pager.items.isEmpty()) {
                Text(if (type == "image") "没有图片" else "没有视频", Modifier.padding(24.dp), color = colors.sub, fontSize = 14.sp)
            }
            // 图片/视频：4 列缩略图网格
            LazyVerticalGrid(columns = GridCells.Fixed(4), modifier = Modifier.weight(1f).padding(2.dp)) {
                // Cells are keyed by message id so thumbnails stay with their message when later
                // pages are appended.
                items(pager.items.size, key = { pager.items[it].id }) { i ->
                    val m = pager.items[i]
                    // Each cell passes its index, the pager and the loader to convSearchMore once
                    // when it enters composition, and again if its index changes.
                    LaunchedEffect(i) { convSearchMore(i, pager, onLoadMore) }
                    // aspectRatio(1f) makes each cell square, with four fixed columns sharing the
                    // width.
                    Box(Modifier.padding(2.dp).aspectRatio(1f).clip(RoundedCornerShape(3.dp))
                        .background(Color(0xFF222222)).clickable { openMediaResult(onItemClick, m, onFileOpen, typeState) },
                        contentAlignment = Alignment.Center) {
                        if (type == "image") {
                            // The image loads from the repository's file URL, with an
                            // Authorization header of the form Token followed by the auth token
                            // when one exists, and crossfades in.
                            val req = ImageRequest.Builder(context).data(repository.fileUrl(m))
                                .apply { repository.authToken()?.let { addHeader("Authorization", "Token $it") } }
                                .crossfade(true).build()
                            AsyncImage(model = req, contentDescription = "图片",
                                modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                        } else {
                            // 视频缩略图（先取 VideoThumbs 缓存）
                            val thumb by produceState<Bitmap?>(
                                initialValue = VideoThumbs.cached("m${m.id}"), key1 = m.id) { loadThumb(this, context, m, repository) }
                            // produceState starts from the cached bitmap keyed m plus the message
                            // id and lets loadThumb supply one, restarting only when the id
                            // changes; until a bitmap exists only the dark cell and the play badge
                            // show.
                            thumb?.let {
                                Image(bitmap = it.asImageBitmap(), contentDescription = "视频",
                                    modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                            }
                            // The translucent play badge is drawn over every video cell, with or
                            // without a thumbnail.
                            Box(Modifier.size(30.dp).clip(CircleShape).background(Color(0x88000000)), contentAlignment = Alignment.Center) {
                                Icon(Icons.Filled.PlayArrow, null, modifier = Modifier.size(20.dp), tint = Color.White)
                            }
                        }
                    }
                }
            }
        } else {
            // 文本 / 文件：结果列表
            LazyColumn(modifier = Modifier.weight(1f)) {
                // The list builder receives the LazyColumn scope as its last argument and adds its
                // rows there.
                buildSearchResults(pager, typeState, colors, repository, context, repoState, query, onItemClick, onFileOpen, onFilterChange, onLoadMore, this)
            }
        }
    }
}

/** 点筛选标签：再点当前已选的标签则取消筛选。 */
private fun toggleSearchKind(kindValue: String, kind: MutableState<String?>) {
    // Tapping the selected chip clears the filter while tapping another replaces it, so with video
    // selected a tap on 图片 goes straight to image; the new kind then restarts the server search.
    setSearchKind(kind, if (searchKindOf(kind) == kindValue) null else kindValue)
}

/** 媒体结果点击：图片筛选下打开图片，否则交给另一个处理。 */
private fun openMediaResult(
    openImage: (ChatMsg) -> Unit, msg: ChatMsg, openOther: (ChatMsg) -> Unit, kind: MutableState<String?>,
) {
    // The current filter, not the message's own kind, picks the handler: in the image grid every
    // tap goes to openImage and in the video grid to openOther.
    if (searchKindOf(kind) == "image") {
        openImage(msg)
    } else {
        openOther(msg)
    }
}

/** 搜索结果列表：文件筛选下显示文件行（点击下载），否则显示消息行；末尾是加载更多行。 */
private fun buildSearchResults(
    pager: SearchPager, kind: MutableState<String?>, colors: WxColors,
    repository: ChatRepository, context: Context, state: ChatRepository.State, cq: String,
    openImage: (ChatMsg) -> Unit, playAudio: (ChatMsg) -> Unit, playVideo: (Int) -> Unit,
    loadMore: () -> Unit, lazy: LazyListScope,
) {
    // The file filter draws its own rows; every other case, typed text included, goes through
    // ConvSearchItem.
    if (searchKindOf(kind) == "file") {
        lazy.items(pager.items.size, key = { pager.items[it].id }) { i ->
            val msg = pager.items[i]
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth().background(colors.bar).clickable(onClick = remember(repository, msg, context) {
                    {
                        // A tap downloads the file via downloadChatFile under the message's name,
                        // or "file" when it has none, passing the auth token; nothing happens when
                        // the repository gives no URL.
                        val url = repository.fileUrl(msg)
                        if (url != null) {
                            downloadChatFile(context, url, msg.name ?: "file", repository.authToken())
                        }
                    }
                }).padding(horizontal = 16.dp, vertical = 11.dp),
            ) {
                Icon(Icons.Filled.InsertDriveFile, contentDescription = null, tint = Color(0xFF5B8FF9), modifier = Modifier.size(36.dp))
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(msg.name ?: "文件", color = colors.text, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text("${humanSize(msg.size)} · ${state.name(msg.sender)} · ${listTime(msg.at)}", color = colors.sub, fontSize = 12.sp)
                }
            }
            // The divider starts at 64dp, the 16dp padding plus the 36dp icon plus the 12dp
            // spacer.
            Box(Modifier.fillMaxWidth().padding(start = 64.dp).height(0.5.dp).background(colors.divider))
        }
        // This notice checks only loading and the item count, so it can appear beside MoreRow's
        // error text.
        if (!pager.loading && pager.items.isEmpty()) {
            lazy.item { Text("没有文件", color = colors.sub, fontSize = 14.sp, modifier = Modifier.padding(24.dp)) }
        }
    } else {
        // playAudio and playVideo are forwarded as ConvSearchItem's onVideo and onJump; from
        // ConvSearchDialog they are the dialog's onVideo and onJump.
        lazy.items(pager.items.size, key = { pager.items[it].id }) { i ->
            ConvSearchItem(pager, repository, state, cq, openImage, playAudio, playVideo, this, i)
        }
        if (!pager.loading && pager.items.isEmpty() && pager.error == null) {
            lazy.item { Text("没有找到相关聊天记录", color = colors.sub, fontSize = 14.sp, modifier = Modifier.padding(16.dp)) }
        }
    }
    // The load-more row closes the list in both branches.
    lazy.item { MoreRow(pager, loadMore) }
}

// The per-row content of the conversation search list (drawn by MsgResultRow above), the text
// setters used by the search fields, and a bitmap accessor.

private fun setGlobalQuery(s: MutableState<String>, v: String) { s.value = v }
private fun setConvQuery(s: MutableState<String>, v: String) { s.value = v }
private fun setConvSearchQuery(s: MutableState<String>, v: String) { s.value = v }
/**
 * Reading the value during composition subscribes the caller to that State.
 */
private fun currentBitmap(state: androidx.compose.runtime.State<Bitmap?>) = state.value

// Conversation-scoped search result row: shown without label or conversation. A tap on an
// image hit goes to [onImage], on a video hit to [onVideo], and otherwise jumps to the
// message by its id.
@Composable
private fun ConvSearchItem(pager: SearchPager, repository: ChatRepository, state: ChatRepository.State, query: String, onImage: (ChatMsg) -> Unit, onVideo: (ChatMsg) -> Unit, onJump: (Int) -> Unit, scope: LazyItemScope, index: Int) {
    val m = pager.items[index]
    // An image message goes to onImage, a video message by isVideo to onVideo, and any other kind
    // to onJump with the message id; the lambda is remembered per message and callbacks.
    val onClick = remember(m, onImage, onVideo, onJump) {
        {
            if (m.kind == "image") onImage(m)
            else if (m.isVideo) onVideo(m)
            else onJump(m.id)
        }
    }
    // With no title and no conversation, MsgResultRow draws the sender's avatar and name and the
    // bare snippet.
    MsgResultRow(repository, state, m, query, convTitle = null, groupConv = null, onClick = onClick)
}
