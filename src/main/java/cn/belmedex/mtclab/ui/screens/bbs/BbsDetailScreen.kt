/*
 * This screen renders one post's detail page from BbsDetailViewModel state as a lazy list: the
 * post header, a reply-count and order row, the replies, a paging spinner and related posts. A top
 * bar holds the post actions, and a bottom bar opens the composer. Remembered states in
 * BbsDetailScreen drive every dialog and sheet: quote, composerOpen, reportTarget, deleteTarget
 * and reactPicker. A target of 0 means the post and a positive value means a reply id, and these
 * states are handed to the header and to the reply row content. ReplyComposer keeps its own draft,
 * mention map and image list and turns them into HTML with buildReplyHtml on send, while ReplyItem
 * edits one reply in a dialog. Paging, scroll-to-reply and leaving after deletion run as
 * LaunchedEffects keyed on state.
 */
package cn.belmedex.mtclab.ui.screens.bbs

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.AddReaction
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.EmojiEmotions
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Send
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import cn.belmedex.mtclab.bbs.BBlock
import cn.belmedex.mtclab.bbs.BPost
import cn.belmedex.mtclab.bbs.BReaction
import cn.belmedex.mtclab.bbs.BReply
import cn.belmedex.mtclab.bbs.BUser
import cn.belmedex.mtclab.ui.viewmodel.BbsDetailViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 回复排序：order 值 → 显示名。 */
private val ORDERS = listOf("time" to "按时间", "hot" to "按热度")

/**
 * 帖子详情：正文（块渲染或 HTML 网页）、表情回应、收藏 / 订阅 / 关注、版主标记、删除、举报、
 * 回复列表（引用、回应、采纳、编辑、删除、举报）和底部回复编辑器（图片、@提及、表情）。
 */
@Composable
fun BbsDetailScreen(model: BbsDetailViewModel) {
    val nav = LocalBbsNav.current
    val repo = LocalBbsRepo.current
    val colors = bbsColors()
    val ctx = LocalContext.current
    val state by model.state.collectAsState()
    val toast by model.toast.collectAsState()
    val snack = remember { SnackbarHostState() }
    val listState = rememberLazyListState()

    // This is the reply being quoted. The bottom bar clears it before opening the composer, and
    // closing the composer clears it again, so a quote only carries in from a reply's quote
    // action.
    val quote = remember { mutableStateOf<BReply?>(null) }
    val composerOpen = remember { mutableStateOf(false) }
    // null = closed; 0 = the post itself; > 0 = a reply id.
    val reportTarget = remember { mutableStateOf<Int?>(null) }
    // Uses the same convention as reportTarget: 0 means the post, a positive value means a reply
    // id. A non-null value shows the confirm dialog.
    val deleteTarget = remember { mutableStateOf<Int?>(null) }
    // This is the target handed to react when an emoji is picked in the sheet: 0 for the post,
    // otherwise a reply id.
    val reactPicker = remember { mutableStateOf<Int?>(null) }
    var menu by remember { mutableStateOf(false) }

    // The effect is keyed on the message, so each new non-null toast is shown once. showSnackbar
    // suspends until the bar closes, and only then is toast reset to null, so the same text can
    // appear again later.
    LaunchedEffect(toast) {
        toast?.let { snack.showSnackbar(it); model.toast.value = null }
    }
    // The screen leaves as soon as the view model marks the post deleted, whether the deletion
    // came from the menu or elsewhere.
    LaunchedEffect(state.deleted) { if (state.deleted) nav.back() }
    // 定位到首个未读 / 新回复：前 2 项是帖子头和回复标题。
    LaunchedEffect(state.scrollTo, state.replies) {
        // The effect reruns when replies change. consumeScroll is still called when the reply is
        // not in the loaded list, so that target is not tried again here. For example, a reply at
        // list index 3 scrolls to item 5.
        val target = state.scrollTo
        if (target > 0) {
            val idx = state.replies.indexOfFirst { it.id == target }
            if (idx >= 0) listState.animateScrollToItem(idx + 2)
            model.consumeScroll()
        }
    }
    // This is true once the last visible index is within 3 of the end; with 20 items it turns true
    // when item 17 shows. derivedStateOf makes readers react only when the boolean flips, not on
    // every scroll frame.
    val nearEnd by remember {
        androidx.compose.runtime.derivedStateOf {
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            last >= listState.layoutInfo.totalItemsCount - 3
        }
    }
    // Keying on replies.size lets another page load if the user is still near the end after a page
    // arrives. The isNotEmpty check matters because an empty list counts as near the end, and
    // paging must not start before the first page.
    LaunchedEffect(nearEnd, state.replies.size) {
        if (nearEnd && state.hasNext && state.replies.isNotEmpty()) model.loadMore()
    }

    val post = state.post
    Scaffold(
        containerColor = colors.bg,
        snackbarHost = { SnackbarHost(snack) },
        topBar = {
            TopAppBar(
                title = { Text(post?.category?.name.orEmpty(), fontSize = 16.sp, maxLines = 1) },
                navigationIcon = {
                    IconButton(onClick = nav.back) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }
                },
                actions = {
                    if (post != null) {
                        IconButton(onClick = { model.toggle("fav") }) {
                            if (post.is_fav) Icon(Icons.Filled.Star, "取消收藏", tint = colors.gold)
                            else Icon(Icons.Outlined.StarBorder, "收藏")
                        }
                        // publicUrl is only requested when a repo exists. Without one, the share
                        // text is just the title.
                        IconButton(onClick = { sharePost(ctx, post, repo?.publicUrl(post.id)) }) {
                            Icon(Icons.Outlined.Share, "分享")
                        }
                        Box {
                            IconButton(onClick = { menu = true }) { Icon(Icons.Outlined.MoreVert, "更多") }
                            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                                // With no repo, an empty string is copied.
                                MenuEntry("复制链接") { menu = false; copyText(ctx, repo?.publicUrl(post.id) ?: "", "链接已复制") }
                                MenuEntry(if (post.is_sub) "取消订阅" else "订阅新回复") { menu = false; model.toggle("sub") }
                                if (post.can_edit) MenuEntry("编辑") { menu = false; nav.compose(post.id, post.kind) }
                                // Marking solved is open to su users, and also to the author of a
                                // help post.
                                if (post.is_su || (post.is_me && post.kind == "help")) {
                                    MenuEntry(if (post.solved) "取消「已解决」" else "标记为已解决") { menu = false; model.flag("solve") }
                                }
                                if (post.is_su) {
                                    MenuEntry(if (post.pinned) "取消置顶" else "置顶") { menu = false; model.flag("pin") }
                                    MenuEntry(if (post.featured) "取消精华" else "设为精华") { menu = false; model.flag("feature") }
                                }
                                // Setting the target to 0 makes the delete dialog act on the post
                                // itself.
                                if (post.can_delete) MenuEntry("删除帖子") { menu = false; deleteTarget.value = 0 }
                                // Reporting is offered only on posts that are not the viewer's
                                // own, with target 0 for the post.
                                if (!post.is_me) MenuEntry("举报") { menu = false; reportTarget.value = 0 }
                            }
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = colors.bg),
            )
        },
        bottomBar = {
            if (post != null) {
                Surface(color = colors.card, modifier = Modifier.navigationBarsPadding()) {
                    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        // Any leftover quote is cleared first, so this always starts a plain
                        // reply.
                        Text(
                            "写回复…", color = colors.faint, fontSize = 14.sp,
                            modifier = Modifier.weight(1f).clip(RoundedCornerShape(18.dp)).background(colors.chip)
                                .clickable { quote.value = null; composerOpen.value = true }
                                .padding(horizontal = 14.dp, vertical = 9.dp),
                        )
                        // Target 0 makes the picked emoji react to the post.
                        IconButton(onClick = { reactPicker.value = 0 }) { Icon(Icons.Outlined.AddReaction, "表情回应") }
                    }
                }
            }
        },
    ) { pad ->
        when {
            // The spinner shows only while no post has arrived. Once a post exists, the list stays
            // on screen even while loading is true.
            post == null && state.loading -> Box(Modifier.fillMaxSize().padding(pad), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            post == null -> Box(Modifier.fillMaxSize().padding(pad), contentAlignment = Alignment.Center) {
                // Shows the state's error if there is one, otherwise a default not-found text; the
                // action calls load again.
                EmptyState(Icons.Outlined.Close, state.error ?: "内容不存在或已被删除", action = "重试", onAction = model::load)
            }
            else -> LazyColumn(state = listState, modifier = Modifier.fillMaxSize().padding(pad),
                contentPadding = PaddingValues(bottom = 24.dp)) {
                item(key = "post") { PostHeader(post, model, onReact = { reactPicker.value = 0 }) }
                // The header and this row are the two items above the replies. The +2 in the
                // scroll effect relies on that count, so an item added above the replies needs
                // that offset changed.
                item(key = "replies-title") {
                    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Text("${post.replies} 条回复", color = colors.text, fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                        // The button whose key equals state.order is drawn in the accent colour.
                        // setOrder receives the key, not the label.
                        ORDERS.forEach { (k, label) ->
                            TextButton(onClick = { model.setOrder(k) }) {
                                Text(label, color = if (state.order == k) colors.accent else colors.sub, fontSize = 13.sp)
                            }
                        }
                    }
                }
                val replies = state.replies
                val row = ReplyItemContent(replies, post, model, quote, composerOpen, reportTarget, deleteTarget, reactPicker)
                items(replies.size, key = ReplyItemKey({ (it as BReply).id }, replies)) { i -> row.Content(this, i) }
                if (state.loadingMore) item(key = "more") {
                    Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
                    }
                }
                val related = post.related.orEmpty()
                // Related posts appear only once there is no next page, so they always sit at the
                // very end, after every reply.
                if (related.isNotEmpty() && !state.hasNext) item(key = "related") {
                    SectionCard(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                        Text("相关帖子", color = colors.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        related.forEach { r ->
                            Text(
                                r.title + "（${r.replies} 回复" + (if (r.solved == true) "，已解决" else "") + "）",
                                color = colors.accent, fontSize = 13.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.fillMaxWidth().clickable { nav.post(r.id) }.padding(vertical = 6.dp),
                            )
                        }
                    }
                }
            }
        }
    }

    // The composer is in composition only while open. Its draft text, images and mention map are
    // lost when it closes, whether by sending or dismissing.
    if (composerOpen.value && post != null) {
        ReplyComposer(model, quote, onClose = { composerOpen.value = false; quote.value = null })
    }
    reactPicker.value?.let { target ->
        ModalBottomSheet(onDismissRequest = { reactPicker.value = null }) {
            // Server reactions are used when non-empty, otherwise DEFAULT_EMOJIS. The sheet is
            // closed before react is called.
            EmojiGrid(state.meta?.reactions?.takeIf { it.isNotEmpty() } ?: DEFAULT_EMOJIS) { e ->
                reactPicker.value = null
                model.react(e, target)
            }
        }
    }
    // When meta or its reasons are missing, the dialog lists no options and submits "other".
    reportTarget.value?.let { target ->
        ReportDialog(state.meta?.reasons.orEmpty().map { it.key to it.name }, onDismiss = { reportTarget.value = null }) { reason, detail ->
            reportTarget.value = null
            model.report(reason, detail, target)
        }
    }
    // note is remembered inside this let, so it is forgotten when the dialog closes and starts
    // empty on each open. On confirm, target 0 goes to deletePost and any other value to
    // deleteReply, with the note trimmed.
    deleteTarget.value?.let { target ->
        var note by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { deleteTarget.value = null },
            title = { Text(if (target == 0) "删除这篇帖子？" else "删除这条回复？") },
            text = {
                OutlinedTextField(note, { note = it }, label = { Text("删除说明（选填）") }, modifier = Modifier.fillMaxWidth())
            },
            confirmButton = {
                TextButton(onClick = {
                    deleteTarget.value = null
                    if (target == 0) model.deletePost(note.trim()) else model.deleteReply(target, note.trim())
                }) { Text("删除", color = androidx.compose.material3.MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { deleteTarget.value = null }) { Text("取消") } },
        )
    }
}

/** 帖子头：标题、标记、作者行（关注 / 私信）、正文、AI 摘要、标签、表情回应、编辑记录。 */
@Composable
private fun PostHeader(post: BPost, model: BbsDetailViewModel, onReact: () -> Unit) {
    val nav = LocalBbsNav.current
    val c = bbsColors()
    Column(Modifier.fillMaxWidth().background(c.card).padding(16.dp)) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // A help post always shows exactly one of the solved or help pills.
            CategoryChip(post.category)
            if (post.pinned) Pill("置顶", c.accent, c.accentSoft)
            if (post.featured) Pill("精华", c.gold, c.goldSoft)
            if (post.kind == "help") {
                if (post.solved) Pill("已解决", c.ok, c.okSoft) else Pill("求助", c.help, c.helpSoft)
            }
        }
        Text(post.title, color = c.text, fontSize = 21.sp, fontWeight = FontWeight.Bold, lineHeight = 29.sp,
            modifier = Modifier.padding(top = 8.dp))
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            UserAvatarOf(post.author, 36.dp)
            Spacer(Modifier.width(8.dp))
            Column(Modifier.weight(1f)) {
                UserName(post.author?.name.orEmpty(), 14.sp, c.text,
                    Modifier.clickable { post.author?.id?.takeIf { it > 0 }?.let(nav.user) })
                Text("${fullTime(post.created)} · ${post.views} 阅读 · 约 ${post.read_minutes} 分钟",
                    color = c.faint, fontSize = 12.sp)
            }
            val author = post.author
            // Follow and message buttons are hidden on the viewer's own post and when the author
            // is missing or has an id of 0 or less.
            if (!post.is_me && author != null && author.id > 0) {
                TextButton(onClick = { model.toggle("follow") }) { Text(if (post.is_following) "已关注" else "关注") }
                TextButton(onClick = { nav.chat(author.id) }) { Text("私信") }
            }
        }
        Spacer(Modifier.height(12.dp))
        val summary = post.ai_summary
        // The summary is drawn with the same block renderer as the body, in dense mode.
        if (!summary.isNullOrEmpty()) {
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(c.accentSoft).padding(12.dp)) {
                Text("AI 摘要", color = c.accent, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
                BbsBlocks(summary, dense = true)
            }
            Spacer(Modifier.height(12.dp))
        }
        val raw = post.raw_url
        // Blocks take priority. The WebView is used only when blocks are null or empty and raw_url
        // is not blank.
        if (post.blocks.isNullOrEmpty() && !raw.isNullOrBlank()) HtmlBody(raw) else BbsBlocks(post.blocks)
        val tags = post.tags.orEmpty()
        if (tags.isNotEmpty()) {
            FlowRow(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                tags.forEach { t -> Pill("#$t", c.accent, c.accentSoft) }
            }
        }
        Spacer(Modifier.height(12.dp))
        // Post reactions call react with no target. The add icon opens the shared picker with
        // target 0.
        ReactionsRow(post.reactions, post.mine, onToggle = { model.react(it) }, onMore = onReact)
        val edited = post.edited
        // The line appears only when edited is above 0, and it is formatted with fullTime like the
        // creation time. The editor name is appended only when present.
        if (edited > 0) {
            Text("编辑于 ${fullTime(edited)}" + (post.edited_by?.let { " · $it" } ?: ""),
                color = c.faint, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
        }
        if (post.n_fav > 0) Text("${post.n_fav} 人收藏", color = c.faint, fontSize = 12.sp)
    }
}

@Composable
private fun MenuEntry(label: String, onClick: () -> Unit) = DropdownMenuItem(text = { Text(label) }, onClick = onClick)

/** HTML 格式帖子：WebView 加载 raw_url，高度随内容。 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun HtmlBody(rawUrl: String) {
    val repo = LocalBbsRepo.current
    // With a repo, url is whatever repo.abs returns; without one, raw_url is used unchanged.
    val url = repo?.abs(rawUrl) ?: rawUrl
    val ctx = LocalContext.current
    // The height starts at 200dp. This state is handed to HtmlBodyClient, and the height modifier
    // reads it, so any value written there becomes the view height in dp.
    val heightState = remember { mutableStateOf(200) }
    AndroidView(
        factory = { c ->
            WebView(c).apply {
                settings.javaScriptEnabled = true
                webViewClient = HtmlBodyClient(url, ctx, heightState)
                // The token header is sent only when authToken returns a value. factory runs once
                // per view, and no update block is given, so a later change of url does not reload
                // the page.
                loadUrl(url, repo?.authToken()?.let { mapOf("X-App-Token" to it) } ?: emptyMap())
            }
        },
        modifier = Modifier.fillMaxWidth().height(heightState.value.dp),
    )
}

/** 一条回复：作者行、正文、回应、操作（引用 / 回应 / 采纳 / 编辑 / 删除 / 举报）。 */
@Composable
internal fun ReplyItem(
    r: BReply,
    post: BPost,
    vm: BbsDetailViewModel,
    onQuote: () -> Unit,
    onReport: () -> Unit,
    onDelete: () -> Unit,
    onReactPicker: () -> Unit,
) {
    val nav = LocalBbsNav.current
    val c = bbsColors()
    // This flag lives in each reply row, so each edit dialog belongs to exactly one reply.
    var editing by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            UserAvatarOf(r.author, 30.dp)
            Spacer(Modifier.width(8.dp))
            UserName(r.author?.name.orEmpty(), 14.sp, c.text,
                Modifier.weight(1f, fill = false).clickable { r.author?.id?.takeIf { it > 0 }?.let(nav.user) })
            if (r.is_op) { Spacer(Modifier.width(4.dp)); Pill("楼主", c.accent, c.accentSoft) }
            if (r.is_ai) { Spacer(Modifier.width(4.dp)); Pill("AI · 仅供参考", c.help, c.helpSoft) }
            if (r.accepted) { Spacer(Modifier.width(4.dp)); Pill("最佳答案", c.ok, c.okSoft) }
            Spacer(Modifier.weight(1f))
            Text("#${r.floor} · ${relTime(r.created)}", color = c.faint, fontSize = 12.sp)
        }
        // The 38dp start padding equals the 30dp avatar plus the 8dp spacer, so the body lines up
        // under the name.
        Column(Modifier.padding(start = 38.dp, top = 6.dp)) {
            BbsBlocks(r.blocks, dense = true)
            if (r.edited > 0) Text("已编辑", color = c.faint, fontSize = 11.5.sp, modifier = Modifier.padding(top = 4.dp))
            Spacer(Modifier.height(6.dp))
            // Reply chips pass r.id as the target. The add icon goes through onReactPicker to the
            // screen's shared emoji sheet.
            ReactionsRow(r.reactions, r.mine, onToggle = { vm.react(it, r.id) }, onMore = onReactPicker)
            Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                SmallAction("引用", onQuote)
                // Accept is offered only on help posts where the viewer can accept, and never on a
                // reply from the post's author.
                if (post.can_accept && post.kind == "help" && !r.is_op) {
                    SmallAction(if (r.accepted) "取消采纳" else "采纳") { vm.accept(r.id) }
                }
                if (r.can_edit) SmallAction("编辑") { editing = true }
                // su users see delete on any reply, even ones they cannot edit.
                if (r.can_edit || post.is_su) SmallAction("删除", onDelete)
                if (!r.is_me) SmallAction("举报", onReport)
            }
        }
    }
    HorizontalDivider(color = c.line, modifier = Modifier.padding(horizontal = 16.dp))
    if (editing) {
        // Only the text is edited: the quote, the pictures and the @ links are kept as they were.
        val blocks = r.blocks.orEmpty()
        // The text is seeded from the blocks whose t is not "quote", so the quoted excerpt is not
        // editable. remember means a change to r while the dialog is open does not reseed the
        // text.
        var text by remember { mutableStateOf(blocksText(blocks.filter { it.t != "quote" })) }
        // On save, spans carrying an m value are rebuilt into the name → id map with the leading @
        // removed. The leading blockquote is copied from the current html. Images are taken from
        // blocks whose t is "img". buildReplyHtml runs with no quote, the old blockquote is
        // prepended, and the dialog closes only when editReply reports success.
        AlertDialog(
            onDismissRequest = { editing = false },
            title = { Text("编辑回复") },
            text = {
                OutlinedTextField(text, { text = it }, modifier = Modifier.fillMaxWidth().heightIn(min = 140.dp))
            },
            confirmButton = {
                TextButton(enabled = text.isNotBlank(), onClick = {
                    val mentions = blocks.flatMap { it.s.orEmpty() }.mapNotNull { sp -> sp.m?.let { sp.x.removePrefix("@") to it } }.toMap()
                    val quote = r.html?.let { Regex("^<blockquote>.*?</blockquote>", RegexOption.DOT_MATCHES_ALL).find(it)?.value }.orEmpty()
                    vm.editReply(r.id, quote + buildReplyHtml(text, mentions, blocks.filter { it.t == "img" }.mapNotNull { it.src }, null)) { ok -> if (ok) editing = false }
                }) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = { editing = false }) { Text("取消") } },
        )
    }
}

/** 回复编辑器：引用、正文（@ 联想用户）、图片（最多 9 张）、表情、发送。 */
@Composable
private fun ReplyComposer(vm: BbsDetailViewModel, quote: MutableState<BReply?>, onClose: () -> Unit) {
    val repo = LocalBbsRepo.current
    val colors = bbsColors()
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val state by vm.state.collectAsState()
    val text = remember { mutableStateOf(TextFieldValue("")) }
    val mentions = remember { mutableStateMapOf<String, Int>() }
    val candidates = remember { mutableStateOf<List<BUser>>(emptyList()) }
    val images = remember { mutableStateListOf<String>() }
    // This counts uploads still running. Sending is blocked while it is above 0, and it counts
    // toward the 9-image cap in the pick callback.
    val uploading = remember { mutableStateOf(0) }
    var showEmoji by remember { mutableStateOf(false) }
    val focus = remember { FocusRequester() }

    // Only as many URIs are kept as fit under 9, counting finished and running images. With 6
    // images and 2 uploading, 1 picked URI is kept and the rest are dropped. The counter is raised
    // before each upload starts.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(9)) { uris: List<Uri> ->
        uris.take((9 - images.size - uploading.value).coerceAtLeast(0)).forEach { uri ->
            uploading.value += 1
            // Uploads run in this composer's scope, which is cancelled when the composer leaves
            // composition.
            scope.launch { ReplyPickUpload(vm, uri, ctx, images, uploading).upload() }
        }
    }
    // 光标前是「@关键词」时联想用户（停 300ms 后查）。
    val mentionQuery = Regex("@([^\\s@]{1,20})$").find(text.value.text.take(text.value.selection.min))?.groupValues?.get(1)
    // The query is 1 to 20 characters right before the cursor, after an @, containing no
    // whitespace or second @. "hi @al" gives "al", while "hi @al x" gives null. Each new query
    // cancels the previous effect during its delay, so only a pause reaches searchUsers, and a
    // null query clears the candidates at once.
    LaunchedEffect(mentionQuery) {
        if (mentionQuery == null) { candidates.value = emptyList(); return@LaunchedEffect }
        delay(300)
        // At most 8 users are offered.
        candidates.value = vm.searchUsers(mentionQuery).take(8)
    }

    // Dismissing the sheet calls onClose, which also clears the screen's quote.
    ModalBottomSheet(onDismissRequest = onClose) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp).imePadding()) {
            // The preview shows up to 60 characters of the quoted text. Its close button clears
            // the quote the screen shares, so the sent reply will have no blockquote.
            quote.value?.let { q ->
                Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(colors.quoteBg).padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Text("引用 #${q.floor} ${q.author?.name.orEmpty()}：${blocksText(q.blocks).take(60)}",
                        color = colors.sub, fontSize = 12.5.sp, maxLines = 2, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f))
                    IconButton(onClick = { quote.value = null }, modifier = Modifier.size(28.dp)) {
                        Icon(Icons.Outlined.Close, "取消引用", Modifier.size(16.dp))
                    }
                }
                Spacer(Modifier.height(6.dp))
            }
            OutlinedTextField(
                value = text.value,
                onValueChange = { text.value = it },
                placeholder = { Text("写回复，输入 @ 提及用户") },
                modifier = Modifier.fillMaxWidth().heightIn(min = 110.dp).focusRequester(focus),
            )
            RequestFocusOnStart(focus)
            val cands = candidates.value
            if (cands.isNotEmpty()) {
                val chip = ReplyUserItem(cands, colors, text, mentions, candidates)
                LazyRow(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Each candidate chip is keyed by user id.
                    items(cands.size, key = { cands[it].id }) { i -> chip.invoke(this, i) }
                }
            }
            if (images.isNotEmpty() || uploading.value > 0) {
                // thumbs is a copy of images taken for this composition, and each thumbnail is
                // keyed by its URL string.
                val thumbs = images.toList()
                val thumb = ReplyImageItem(thumbs, repo, colors, images)
                LazyRow(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(thumbs.size, key = { thumbs[it] }) { i -> thumb.invoke(this, i) }
                    // A single spinner cell stands for every running upload, however many there
                    // are.
                    if (uploading.value > 0) item {
                        Box(Modifier.size(64.dp).clip(RoundedCornerShape(8.dp)).background(colors.chip), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                        }
                    }
                }
            }
            Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                // The button is disabled once 9 images have finished. Running uploads are not
                // counted here, but the pick callback trims any excess.
                IconButton(onClick = {
                    pick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                }, enabled = images.size < 9) { Icon(Icons.Outlined.Image, "图片") }
                IconButton(onClick = { showEmoji = !showEmoji }) { Icon(Icons.Outlined.EmojiEmotions, "表情") }
                Spacer(Modifier.weight(1f))
                // Sending needs non-blank text or at least one image, no running upload and no
                // send in progress. A draft of spaces plus one finished image can therefore be
                // sent.
                val canSend = (text.value.text.isNotBlank() || images.isNotEmpty()) && uploading.value == 0 && !state.sending
                // The HTML is built from the current text, mention map, images and quote. The
                // sheet closes only on success, so a failed send keeps the whole draft.
                OutlinedButton(enabled = canSend, onClick = {
                    val html = buildReplyHtml(text.value.text, mentions, images.toList(), quote.value)
                    vm.sendReply(html) { ok -> if (ok) onClose() }
                }) {
                    if (state.sending) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                    else { Icon(Icons.Outlined.Send, null, Modifier.size(16.dp)); Spacer(Modifier.width(4.dp)); Text("发送") }
                }
            }
            if (showEmoji) EmojiGrid { e -> insert(text, e) }
            Spacer(Modifier.height(12.dp))
        }
    }
}
