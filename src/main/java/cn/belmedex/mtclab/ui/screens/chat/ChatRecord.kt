/*
 * Renders a forwarded, merged chat record in two ways: as a compact card in the message list, and
 * as a full-screen dialog that loads and lists the record's entries. RecordCard draws only from
 * the summary already carried on the ChatMsg and loads nothing. RecordViewerDialog fetches a
 * RecordResp by message id. It shows a spinner while the response is null, an error when ok is
 * false, and otherwise a LazyColumn of entries, each drawn by RecordEntryBody. Taps inside entry
 * bodies set dialog-level state that opens image, video or nested-record overlays. One VoicePlayer
 * is shared by every entry and stopped when the dialog leaves composition.
 */
package cn.belmedex.mtclab.ui.screens.chat

import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import cn.belmedex.mtclab.chat.ChatMsg
import cn.belmedex.mtclab.chat.ChatRepository
import cn.belmedex.mtclab.chat.RecordEntry
import cn.belmedex.mtclab.chat.RecordResp
import cn.belmedex.mtclab.chat.VideoThumbs
import coil.compose.AsyncImage
import coil.request.ImageRequest
import kotlinx.coroutines.launch

/**
 * Fixed 240dp card showing the record's title, its preview lines and an optional entry count.
 */
@Composable
fun RecordCard(m: ChatMsg, modifier: Modifier) {
    val c = wxColors()
    Column(
        modifier
            .width(240.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(c.other)
            .padding(start = 12.dp, top = 10.dp, end = 12.dp, bottom = 8.dp)
    ) {
        // Falls back to the generic record label when the message has no text.
        Text(m.text ?: "聊天记录", color = c.text, fontSize = 15.sp,
            fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(4.dp))
        // Preview lines come straight from the message's record summary; nothing is drawn when the
        // record or its lines are null.
        m.record?.lines?.forEach { line ->
            Text(line, color = c.sub, fontSize = 12.sp, maxLines = 1,
                overflow = TextOverflow.Ellipsis, lineHeight = 17.sp)
        }
        Spacer(Modifier.height(6.dp))
        Box(Modifier.fillMaxWidth().height(0.5.dp).background(c.divider))
        Spacer(Modifier.height(5.dp))
        // The count suffix appears only for a positive count: a count of 5 gives "聊天记录 · 5 条",
        // while a null or 0 count leaves just the label.
        Text("聊天记录" + (m.record?.count?.takeIf { it > 0 }?.let { " · $it 条" } ?: ""),
            color = c.time, fontSize = 11.sp)
    }
}

/** 合并记录的内容查看器 */
@Composable
fun RecordViewerDialog(repo: ChatRepository, m: ChatMsg, onClose: () -> Unit) {
    val c = wxColors()
    val context = LocalContext.current
    // produceState starts at null and reruns loadRecord whenever m.id changes, so null doubles as
    // the loading state checked in the when below.
    val resp by produceState<RecordResp?>(null, m.id) { value = repo.loadRecord(m.id) }
    // 记录条目里点开的图片 / 视频
    var shownImage by remember { mutableStateOf<RecordEntry?>(null) }
    var shownVideo by remember { mutableStateOf<RecordEntry?>(null) }
    // 嵌套合并记录的提示
    var alertEntry by remember { mutableStateOf<RecordEntry?>(null) }
    // Remembered so one player survives recomposition and is shared by all entries; the
    // DisposableEffect stops any playback when the dialog is disposed.
    val player = remember { VoicePlayer() }
    DisposableEffect(Unit) { onDispose { player.stop() } }
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()

    // Turning off the platform default width lets the dialog fill the screen instead of the usual
    // narrow dialog width.
    Dialog(onDismissRequest = { onClose() },
        properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.fillMaxSize().background(c.dialogBg)) {
            Row(
                Modifier.fillMaxWidth().background(c.bar).padding(start = 4.dp, top = 6.dp, end = 4.dp, bottom = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = onClose) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = c.text)
                }
                // Prefers the loaded title, then the message text, then the generic label.
                Text(resp?.title ?: m.text ?: "聊天记录", color = c.text, fontSize = 16.sp,
                    fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f), textAlign = TextAlign.Center)
                // Matches the 48dp back button on the left so the weighted title stays centred on
                // screen.
                Spacer(Modifier.width(48.dp))
            }
            when {
                resp == null -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                    CircularProgressIndicator(Modifier.size(28.dp), color = c.sub, strokeWidth = 2.dp)
                }
                resp?.ok == false -> Text(resp?.error ?: "加载失败", color = c.red,
                    fontSize = 15.sp, modifier = Modifier.padding(24.dp))
                else -> {
                    // Reaching this branch means resp is not null, since the first branch handles
                    // null.
                    val r = resp!!
                    LazyColumn(Modifier.fillMaxSize().background(c.bar)) {
                        // 同一发件人连发时只有第一条带头像和名字
                        items(r.items.size, key = { i -> r.items[i].id }) { i ->
                            val it = r.items[i]
                            // Grouping compares only sender names with the previous entry: for
                            // names A, A, B, the entry at index 1 is grouped and the one at index
                            // 2 is not.
                            val grouped = i > 0 && r.items[i - 1].senderName == it.senderName
                            Box {
                                // Menu state is remembered per list item, which is keyed by entry
                                // id, so it follows the entry when the list changes.
                                var menuOpen by remember { mutableStateOf(false) }
                                // Only these kinds get the long-press menu; other kinds such as
                                // video or record ignore long presses.
                                val pressable = it.kind in setOf("text", "image", "file", "voice")
                                Row(
                                    Modifier.fillMaxWidth()
                                        .combinedClickable(
                                            onLongClick = { if (pressable || it.kind == "text") menuOpen = true },
                                            onClick = {},
                                        )
                                        .padding(start = 14.dp, top = if (grouped) 4.dp else 12.dp, end = 14.dp, bottom = 6.dp),
                                    verticalAlignment = Alignment.Top
                                ) {
                                    // A fixed 40dp slot is kept even when the avatar is hidden, so
                                    // grouped bodies stay aligned with the first entry of their
                                    // run.
                                    Box(Modifier.width(40.dp)) {
                                        if (!grouped) {
                                            // Looks the sender up in the repository's current user
                                            // map; a null sender id passes a null user.
                                            UserAvatar(repo, it.sender?.let { uid -> repo.state.value.users[uid] },
                                                36.dp, it.senderName ?: "")
                                        }
                                    }
                                    Spacer(Modifier.width(8.dp))
                                    Column(Modifier.weight(1f)) {
                                        if (!grouped) {
                                            Row {
                                                Text(it.senderName ?: "未知", color = c.sub, fontSize = 12.sp,
                                                    modifier = Modifier.weight(1f))
                                                Text(chatTime(it.at), color = c.time, fontSize = 11.sp)
                                            }
                                        }
                                        Spacer(Modifier.height(3.dp))
                                        // The body's callbacks only set dialog-level state; the
                                        // overlays are composed after the Dialog.
                                        RecordEntryBody(repo, it, player,
                                            onImage = { shownImage = it },
                                            onVideo = { shownVideo = it },
                                            onNested = { alertEntry = it },
                                            onLongPress = { if (pressable || it.kind == "text") menuOpen = true })
                                    }
                                }
                                // Copy appears for text entries only, and Forward appears for
                                // every pressable kind, including text.
                                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                                    if (it.kind == "text") DropdownMenuItem(
                                        text = { Text("复制") },
                                        onClick = {
                                            menuOpen = false
                                            clipboard.setText(AnnotatedString(it.text ?: ""))
                                            Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show()
                                        })
                                    if (pressable) DropdownMenuItem(
                                        text = { Text("转发") },
                                        onClick = { menuOpen = false; scope.launch(block = favoriteRecordAction(context, repo, it)) })
                                }
                            }
                        }
                        item {
                            // Footer showing the total entry count after the last entry.
                            Text("— 共 ${r.items.size} 条 —", color = c.time,
                                fontSize = 12.sp, textAlign = TextAlign.Center,
                                modifier = Modifier.fillMaxWidth().padding(20.dp))
                        }
                    }
                }
            }
        }
    }
    // Record entries are converted with asMsg so the regular image viewer and URL helpers can be
    // reused.
    shownImage?.let { e -> ImageViewer(repo, e.asMsg()) { shownImage = null } }
    shownVideo?.let { e ->
        val url = repo.fileUrl(e.asMsg())
        // With no resolvable URL the state is cleared instead of opening the player; this write
        // triggers a recomposition that drops this branch.
        if (url == null) shownVideo = null
        else VideoPlayerDialog(
            Uri.parse(url),
            repo.authToken(),
            { downloadChatFile(context, url, e.name ?: "video.mp4", repo.authToken()) },
            { shownVideo = null })
    }
    // Nested records carry only a title, so tapping one explains that instead of opening it.
    alertEntry?.let {
        AlertDialog(onDismissRequest = { alertEntry = null },
            confirmButton = { TextButton(onClick = { alertEntry = null }) { Text("知道了") } },
            title = { Text("聊天记录") },
            text = { Text("「${it.text ?: "聊天记录"}」是转发前就已合并的聊天记录，这里只保留了标题。") })
    }
}

/** 记录里单条消息的主体 */
@Composable
private fun RecordEntryBody(
    repository: ChatRepository, e: RecordEntry, player: VoicePlayer,
    onImage: () -> Unit, onVideo: () -> Unit, onNested: () -> Unit,
    onLongPress: () -> Unit = {}
) {
    // Chooses a body layout by entry kind; the first matching branch wins.
    val c = wxColors(); val context = LocalContext.current
    // Media kinds require a non-null url, so an image, voice or file entry without one falls
    // through to later branches and ends as plain text of e.text.
    when {
        e.kind == "image" && e.url != null -> {
            val req = ImageRequest.Builder(context).data(repository.fileUrl(e.asMsg())).apply {
                // The Authorization header is added only when a token exists, in the form "Token
                // <token>".
                repository.authToken()?.let { addHeader("Authorization", "Token $it") }
            }.crossfade(true).build()
            AsyncImage(model = req, contentDescription = "记录里的图片",
                modifier = Modifier.clip(RoundedCornerShape(6.dp)).size(150.dp, 110.dp)
                    .background(c.input).combinedClickable(onClick = onImage, onLongClick = onLongPress),
                contentScale = ContentScale.Crop)
        }
        e.isVideo && e.url != null -> {
            // 记录条目的缩略图用它自己的 id（前缀区分普通消息，免得撞）
            val thumb by produceState<Bitmap?>(VideoThumbs.cached("r" + e.id), e.id) {
                // The network load runs only when the cache had no bitmap for the "r"-prefixed
                // key, so reopening the dialog reuses cached thumbnails.
                if (value == null) value = VideoThumbs.load(context, "r" + e.id, null,
                    repository.fileUrl(e.asMsg()), repository.authToken())
            }
            Box(
                Modifier.clip(RoundedCornerShape(6.dp)).size(150.dp, 100.dp).background(Color(0xFF222222))
                    .combinedClickable(onClick = onVideo, onLongClick = onLongPress),
                contentAlignment = Alignment.Center
            ) {
                thumb?.let {
                    Image(it.asImageBitmap(), "记录里的视频",
                        modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                }
                // The play badge is drawn over the dark box whether or not a thumbnail has
                // arrived.
                Box(Modifier.clip(CircleShape).size(34.dp).background(Color(0x88000000)), contentAlignment = Alignment.Center) {
                    Icon(Icons.Filled.PlayArrow, "播放视频", modifier = Modifier.size(22.dp), tint = Color.White)
                }
            }
        }
        e.kind == "voice" && e.url != null -> {
            // 与普通消息的播放 id 错开
            val vid = -1_000_000 - e.id
            // The shared player reports a single playingId, so only the entry whose offset id
            // matches shows the stop icon; entry id 42 maps to -1,000,042.
            val playing = player.playingId == vid
            Row(
                Modifier.clip(RoundedCornerShape(16.dp))
                    .background(c.green.copy(alpha = 0.12f))
                    .combinedClickable(onClick = {
                        repository.fileUrl(e.asMsg())?.let { player.toggle(context, vid, it, repository.authToken()) }
                    }, onLongClick = onLongPress)
                    .padding(start = 12.dp, end = 12.dp, top = 6.dp, bottom = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(if (playing) Icons.Filled.Stop else Icons.Filled.PlayArrow,
                    contentDescription = if (playing) "停止" else "播放语音", modifier = Modifier.size(18.dp), tint = c.green)
                Spacer(Modifier.width(6.dp))
                // Duration is truncated to whole seconds with a floor of 1: 0.4 shows 1, 7.9 shows
                // 7, and null shows 1.
                Text("语音 ${maxOf((e.dur ?: 0.0).toInt(), 1)}″", color = c.text, fontSize = 14.sp)
            }
        }
        e.kind == "file" && e.url != null -> Row(
            Modifier.clip(RoundedCornerShape(6.dp)).background(c.input)
                .combinedClickable(onClick = {
                    repository.fileUrl(e.asMsg())?.let { url ->
                        downloadChatFile(context, url, e.name ?: "file", repository.authToken())
                    }
                }, onLongClick = onLongPress).padding(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Filled.InsertDriveFile, null, modifier = Modifier.size(32.dp), tint = Color(0xFF5B8FF9))
            Spacer(Modifier.width(8.dp))
            Column {
                Text(e.name ?: "文件", color = c.text, fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Text(humanSize(e.size), color = c.sub, fontSize = 11.sp)
            }
        }
        // Nested records show their title in green, and tapping one only raises the explanatory
        // alert through onNested.
        e.kind == "record" -> Text("[聊天记录] ${e.text ?: ""}",
            color = c.green, fontSize = 14.sp, modifier = Modifier.clickable(onClick = onNested))
        else -> Text(e.text ?: "", color = c.text, fontSize = 15.sp, lineHeight = 22.sp)
    }
}
