/*
 * Shows the user's saved favorites in a full-screen dialog, pages them from
 * ChatRepository.listFavorites by kind, and draws each one as a card through FavBody.
 * FavoritesDialog holds all the state: the selected kind, the loaded rows, the paging flags, and
 * which favorite is open in the text, image, video or delete dialog. Changing the tab clears the
 * list and fetches the first page, and scrolling near the end fetches the page after the last
 * row's id. A tap goes through openFav, which either sets one of those dialog states through
 * callbacks or handles voice and other files directly. One VoicePlayer is shared by openFav and
 * the voice cards, and it is stopped when the dialog leaves composition.
 */
package cn.belmedex.mtclab.ui.screens.chat

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.Dialog
import cn.belmedex.mtclab.chat.ChatFav
import cn.belmedex.mtclab.chat.ChatRepository
import cn.belmedex.mtclab.chat.VideoThumbs
import coil.compose.AsyncImage
import coil.request.ImageRequest
import kotlinx.coroutines.launch

/**
 * 「我的收藏」全屏对话框:顶栏(返回 + 标题)、横向类型 tab、收藏卡片列表。
 * 点一条收藏 → 文字看全文、图片看大图、视频播放、语音播放/停止、其它下载;
 * 长按 → 菜单(文字可复制,除文字/语音外可下载,都可删除)。
 */

private val favFilterTabs = listOf(
    null to "全部", "text" to "文字", "image" to "图片",
    "video" to "视频", "file" to "文件", "voice" to "语音"
)

/**
 * st is only read here, through st.name, to turn sender ids into display names for the card source
 * line and the text dialog title.
 */
@Composable
fun FavoritesDialog(repo: ChatRepository, st: ChatRepository.State, onDismiss: () -> Unit) {
    val colors = wxColors()
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current

    var kind by remember { mutableStateOf<String?>(null) }   // null = 全部
    var items by remember { mutableStateOf<List<ChatFav>>(emptyList()) }
    // hasMore comes from resp.more and is the only gate on the next-page trigger in the list; it
    // is false until a first page answers, so an empty or failed first load never pages.
    var hasMore by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }

    // 当前点开的文字/图片/视频收藏,以及待确认删除的收藏
    var textFav by remember { mutableStateOf<ChatFav?>(null) }
    var imageFav by remember { mutableStateOf<ChatFav?>(null) }
    var videoFav by remember { mutableStateOf<ChatFav?>(null) }
    var deleteFav by remember { mutableStateOf<ChatFav?>(null) }
    // One player serves the whole dialog, so a voice favorite started through toggle in openFav
    // and its play/stop icon in FavBody read the same playingId.
    val player = remember { VoicePlayer() }
    // 离开对话框时停掉在播的语音
    DisposableEffect(Unit) {
        onDispose { player.stop() }
    }

    // reset = 从第一页拉并替换列表;否则从最后一条之后接着拉并追加。加载中时不重复翻页。
    fun load(reset: Boolean) {
        // The guard covers the whole request, since loading stays true until the response arrives.
        // A reset (a new tab) always starts; an answer for a tab left meanwhile is dropped.
        // On failure err is set while items and hasMore keep their old values.
        if (loading && !reset) return
        // Captures the tab at call time; after the suspending request, the coroutine compares this
        // copy with the current kind to recognise a response that belongs to a tab the user has
        // left.
        val k = kind
        // Set before launching: the last rows each call this in the same frame, before any launch runs.
        loading = true
        scope.launch {
            // Paging uses a cursor: null asks for the first page, otherwise the id of the last
            // loaded row is sent, e.g. rows with ids 9, 7, 4 ask for what follows 4.
            val resp = repo.listFavorites(k, if (reset) null else items.lastOrNull()?.id)
            // A stale answer changes nothing, including loading; the reset started by the new tab
            // sets and clears loading through its own response.
            if (k != kind) return@launch
            loading = false
            if (resp.ok) {
                // A reset replaces the list, e.g. the first page of a new tab, while a later page
                // is appended after the rows already shown.
                items = if (reset) resp.favs else items + resp.favs
                hasMore = resp.more
                err = null
            } else {
                err = resp.error
            }
        }
    }

    // kind 变化时清空列表并重新加载第一页
    LaunchedEffect(kind) {
        // Clearing first keeps the previous tab's rows off screen while the new first page is in
        // flight; this effect also runs on the first composition, loading the all-kinds tab.
        items = emptyList()
        load(reset = true)
    }

    // 全屏 Dialog(不用平台默认宽度):自定义顶栏 + 类型 tab + LazyColumn,onDismiss(返回键/关闭)退出。
    Dialog(onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)) {
    Column(Modifier.fillMaxSize().background(colors.bg)) {
        // 顶栏:返回 + 「我的收藏」(无三点菜单)
        Row(Modifier.fillMaxWidth().background(colors.bar).padding(horizontal = 4.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onDismiss) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = colors.text)
            }
            Text("我的收藏", color = colors.text, fontSize = 17.sp, fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center, modifier = Modifier.weight(1f))
            // 对称占位,标题视觉居中(无三点)
            Spacer(Modifier.width(48.dp))
        }

        // 类型 tab 行(圆角胶囊):水平滚动,选中=绿色底字,未选=正文字
        Row(Modifier.fillMaxWidth().background(colors.bar)
            .horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Each tab writes its key into kind; tapping the tab that is already selected writes
            // the same value, so the LaunchedEffect keyed on kind does not restart.
            favFilterTabs.forEach { (key, label) ->
                val sel = kind == key
                Text(label,
                    color = if (sel) colors.green else colors.text,
                    fontSize = 14.sp,
                    fontWeight = if (sel) FontWeight.Medium else FontWeight.Normal,
                    modifier = Modifier.clip(RoundedCornerShape(14.dp))
                        .background(if (sel) colors.green.copy(alpha = 0.12f) else Color.Transparent)
                        .clickable { kind = key }.padding(horizontal = 14.dp, vertical = 6.dp))
            }
        }

        LazyColumn(Modifier.weight(1f).padding(horizontal = 10.dp, vertical = 0.dp)) {
            // Rows are keyed by favorite id, so per-row showMenu state and the paging effect stay
            // with their favorite when a delete filters a row out; with 20 rows and hasMore, rows
            // 17 to 19 each call load(false), and the loading guard lets only the first through.
            items(items.size, key = { items[it].id }) { index ->
                val fav = items[index]
                // 接近列表末尾且还有更多时加载下一页
                if (index >= items.size - 3 && hasMore) LaunchedEffect(fav.id) { load(reset = false) }
                // 每条收藏 = 圆角卡片,点击打开,长按弹菜单。
                var showMenu by remember { mutableStateOf(false) }
                // The Box wraps both the card and its DropdownMenu so the long-press menu anchors
                // to that card.
                Box(Modifier.padding(top = 10.dp)) {
                    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(colors.bar)
                        .combinedClickable(
                            onClick = { openFav(repo, fav, ctx, player,
                                onText = { textFav = it }, onImage = { imageFav = it }, onVideo = { videoFav = it }) },
                            onLongClick = { showMenu = true })
                        .padding(14.dp)) {
                        FavBody(repo, fav, player)
                        Spacer(Modifier.height(8.dp))
                        // 来源:发送者 · 会话标题,后接时间
                        val src = listOfNotNull(fav.srcSender?.let { st.name(it) },
                            fav.srcTitle?.takeIf { it.isNotBlank() && it != st.name(fav.srcSender) })
                            .joinToString(" · ")
                        // The source joins the sender's display name and the conversation title
                        // with " · ", dropping the title when blank or equal to the sender's name,
                        // e.g. sender X in a chat titled X gives just "X", followed by two spaces
                        // and the formatted time.
                        Text("$src  ${listTime(fav.at)}", color = colors.time, fontSize = 12.sp,
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    // 长按菜单:文字可复制;除文字/语音外可下载;都可删除
                    DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                        if (fav.kind == "text") {
                            DropdownMenuItem(text = { Text("复制") }, onClick = {
                                showMenu = false
                                clipboard.setText(AnnotatedString(fav.text ?: ""))
                                Toast.makeText(ctx, "已复制", Toast.LENGTH_SHORT).show()
                            })
                        }
                        // Download builds its URL with repo.fileUrl from the favorite as a
                        // message; when that gives null, the item only closes the menu. Unnamed
                        // files are saved as "file".
                        if (fav.kind != "text" && fav.kind != "voice") {
                            DropdownMenuItem(text = { Text("下载") }, onClick = {
                                showMenu = false
                                repo.fileUrl(fav.asMsg())?.let { downloadChatFile(ctx, it, fav.name ?: "file", repo.authToken()) }
                            })
                        }
                        // Delete only stages the favorite; the confirmation dialog further down
                        // performs the removal.
                        DropdownMenuItem(text = { Text("删除", color = colors.red) }, onClick = { showMenu = false; deleteFav = fav })
                    }
                }
            }
            // A single trailing item shows, in priority order, the spinner while loading, the last
            // error, the empty hint, or bottom padding; so an error is hidden during a retry, and
            // the hint appears only when nothing is loading and no error is set.
            item {
                when {
                    loading -> Box(Modifier.fillMaxWidth().padding(24.dp), Alignment.Center) {
                        CircularProgressIndicator(Modifier.size(24.dp), color = colors.sub, strokeWidth = 2.dp) }
                    err != null -> Text(err!!, color = colors.red, fontSize = 14.sp, modifier = Modifier.padding(24.dp))
                    items.isEmpty() -> Text("还没有收藏。在聊天里长按消息，选「收藏」即可。",
                        color = colors.sub, fontSize = 14.sp, textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth().padding(start = 24.dp, top = 80.dp, end = 24.dp))
                    else -> Spacer(Modifier.height(24.dp))
                }
            }
        }
    }
    } // end fullscreen Dialog

    // 文字收藏 → 对话框:标题=收藏者名、正文可选可滚动;复制 / 确定 关闭;点空白处也关闭。
    textFav?.let { fav ->
        AlertDialog(
            onDismissRequest = { textFav = null },
            confirmButton = {
                TextButton(onClick = {
                    textFav = null
                    clipboard.setText(AnnotatedString(fav.text ?: ""))
                    Toast.makeText(ctx, "已复制", Toast.LENGTH_SHORT).show()
                }) { Text("复制") }
            },
            dismissButton = { TextButton(onClick = { textFav = null }) { Text("确定") } },
            title = { Text(fav.srcSender?.let { st.name(it) } ?: "收藏", fontSize = 16.sp) },
            text = {
                SelectionContainer {
                    // The 420 dp height cap with vertical scrolling keeps long text inside the
                    // dialog instead of stretching it past the screen.
                    Text(fav.text ?: "", fontSize = 16.sp, lineHeight = 24.sp,
                        modifier = Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()))
                }
            },
        )
    }
    // 图片收藏 → 看大图
    imageFav?.let { fav ->
        ImageViewer(repo, fav.asMsg(), onDismiss = { imageFav = null })
    }
    // 视频收藏 → 全屏播放;没有地址就直接关掉
    videoFav?.let { fav ->
        val playUrl = repo.fileUrl(fav.asMsg())
        if (playUrl != null) {
            // The player's download action reuses playUrl and the same auth token, falling back to
            // the name video.mp4.
            VideoPlayerDialog(Uri.parse(playUrl), repo.authToken(), onDismiss = { videoFav = null },
                onDownload = { downloadChatFile(ctx, playUrl, fav.name ?: "video.mp4", repo.authToken()) })
        } else {
            // Clearing the state during composition means the next recomposition draws no video
            // dialog, so a tap on a video without a URL shows nothing.
            videoFav = null
        }
    }
    // 删除收藏确认框:红色「删除」确认,另一个按钮取消
    deleteFav?.let { fav ->
        AlertDialog(
            onDismissRequest = { deleteFav = null },
            confirmButton = {
                TextButton(onClick = {
                    deleteFav = null
                    scope.launch {
                        // Any exception from removeFavorite counts as a failure. The row is
                        // removed from the list only after the call returns, and a failure only
                        // shows a toast.
                        val ok = try { repo.removeFavorite(fav.id) } catch (_: Exception) { false }
                        // The list is filtered locally instead of refetched; hasMore is unchanged,
                        // and the paging cursor becomes whatever row is now last.
                        if (ok) items = items.filter { it.id != fav.id }
                        else Toast.makeText(ctx, "删除失败", Toast.LENGTH_SHORT).show()
                    }
                }) {
                    Text("删除", color = colors.red)
                }
            },
            dismissButton = { TextButton(onClick = { deleteFav = null }) { Text("继续保存") } },
            title = { Text("删除收藏") },
            text = { Text("删除所选的1条收藏?", fontSize = 16.sp) },
        )
    }
}

/** 打开一条收藏:文字/图片/视频交给回调弹框;语音切换播放;其它下载。 */
private fun openFav(repository: ChatRepository, fav: ChatFav, ctx: Context, player: VoicePlayer,
                    onText: (ChatFav) -> Unit, onImage: (ChatFav) -> Unit, onVideo: (ChatFav) -> Unit) {
    // Voice and other kinds act right here instead of opening a dialog, and both return silently
    // when repository.fileUrl gives null.
    when {
        fav.kind == "text" -> onText(fav)
        fav.kind == "image" -> onImage(fav)
        // Text and image are checked first, so isVideo only decides for favorites that are
        // neither.
        fav.isVideo -> onVideo(fav)
        fav.kind == "voice" -> {
            val u = repository.fileUrl(fav.asMsg()) ?: return
            // The player id is the negated favorite id; FavBody compares playingId with the same
            // negated value, so a card shows the stop icon only for the favorite that toggle
            // started.
            player.toggle(ctx, -fav.id, u, repository.authToken())
        }
        else -> {
            val u = repository.fileUrl(fav.asMsg()) ?: return
            downloadChatFile(ctx, u, fav.name ?: "file", repository.authToken())
        }
    }
}

/** 一条收藏的正文(卡片里):
 *  · 文字 = 纯文字,最多 5 行;
 *  · 图片/视频 = 圆角缩略图(视频叠播放键);
 *  · 语音 = 播放/停止钮 + 时长;
 *  · 文件 = 文件图标 + 文件名 + 大小。 */
@Composable
private fun FavBody(repository: ChatRepository, fav: ChatFav, player: VoicePlayer) {
    val colors = wxColors()
    val ctx = LocalContext.current
    // The branches follow the same order as openFav, so a card shows the kind of body that a tap
    // on it opens.
    when {
        fav.kind == "text" -> Text(fav.text ?: "", color = colors.text, fontSize = 15.sp, lineHeight = 22.sp,
            maxLines = 5, overflow = TextOverflow.Ellipsis)
        fav.kind == "image" -> AsyncImage(
            model = ImageRequest.Builder(ctx).data(repository.fileUrl(fav.asMsg()))
                .apply { repository.authToken()?.let { addHeader("Authorization", "Token $it") } }
                .crossfade(true).build(),
            contentDescription = "收藏的图片",
            modifier = Modifier.size(160.dp, 120.dp).clip(RoundedCornerShape(6.dp)).background(colors.input),
            contentScale = ContentScale.Crop,
        )
        fav.isVideo -> {
            // 视频缩略图 + 播放标;缓存里没有时再加载
            val thumb = produceState<Bitmap?>(VideoThumbs.cached("f" + fav.id), fav.id) {
                if (value == null) value = VideoThumbs.load(ctx, "f" + fav.id, null,
                    repository.fileUrl(fav.asMsg()), repository.authToken())
            }
            // Until a bitmap arrives, or when loading yields null, the box shows only its dark
            // fill with the play badge on top.
            Box(Modifier.size(160.dp, 110.dp).clip(RoundedCornerShape(6.dp)).background(Color(0xFF222222)),
                contentAlignment = Alignment.Center) {
                thumb.value?.let {
                    Image(it.asImageBitmap(), contentDescription = "收藏的视频",
                        modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                }
                Box(Modifier.size(36.dp).clip(androidx.compose.foundation.shape.CircleShape)
                    .background(Color(0x88000000)), contentAlignment = Alignment.Center) {
                    Icon(Icons.Filled.PlayArrow, "播放", tint = Color.White, modifier = Modifier.size(24.dp))
                }
            }
        }
        fav.kind == "voice" -> Row(verticalAlignment = Alignment.CenterVertically) {
            // Reading playingId during composition lets the icon switch between play and stop as
            // the shared player changes.
            val playing = player.playingId == -fav.id
            Box(Modifier.size(36.dp).clip(androidx.compose.foundation.shape.CircleShape)
                .background(colors.green.copy(alpha = 0.15f)), Alignment.Center) {
                Icon(if (playing) Icons.Filled.Stop else Icons.Filled.PlayArrow,
                    if (playing) "停止" else "播放语音", tint = colors.green, modifier = Modifier.size(22.dp))
            }
            Spacer(Modifier.width(10.dp))
            // The duration is truncated to whole seconds and shown as at least 1, e.g. 0.4 s or a
            // missing dur shows 1″, and 3.9 s shows 3″.
            Text("语音 " + (fav.dur ?: 0.0).toInt().coerceAtLeast(1) + "″", color = colors.text, fontSize = 15.sp)
        }
        else -> Row(verticalAlignment = Alignment.CenterVertically) {
            // Any kind not matched above, including a kind the tabs do not list, falls through to
            // this generic file row with a fixed blue icon.
            Icon(Icons.Filled.InsertDriveFile, null, tint = Color(0xFF5B8FF9), modifier = Modifier.size(38.dp))
            Spacer(Modifier.width(10.dp))
            Column {
                // The name is capped at two lines with an ellipsis, and a missing name shows the
                // generic label 文件.
                Text(fav.name ?: "文件", color = colors.text, fontSize = 15.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Text(humanSize(fav.size), color = colors.sub, fontSize = 12.sp)
            }
        }
    }
}
