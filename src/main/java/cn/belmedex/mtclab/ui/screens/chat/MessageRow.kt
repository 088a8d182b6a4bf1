/*
 * Renders one chat message row in a WeChat-like style and derives the read-receipt label shown
 * beneath messages the current user sent. MessageRow decides the layout: a centred note for system
 * or recalled messages, otherwise an avatar, a bubble, a long-press menu and extra lines for send
 * progress, quote, transcript and receipt. The bubble contents come from MessageBody, which
 * branches on the message kind and takes file URLs and auth tokens from ChatRepository. Tapped
 * links inside text go through openSpan, which sends forum links on the app's own server to the
 * in-app forum handler.
 */
package cn.belmedex.mtclab.ui.screens.chat

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.State
import cn.belmedex.mtclab.chat.ChatConv
import cn.belmedex.mtclab.chat.ChatMsg
import cn.belmedex.mtclab.chat.ChatRepository
import cn.belmedex.mtclab.chat.SendProgress
import cn.belmedex.mtclab.chat.Transcript
import cn.belmedex.mtclab.chat.VideoThumbs
import cn.belmedex.mtclab.ui.screens.bbs.BbsLinkRouter
import cn.belmedex.mtclab.util.ServerAddress
import coil.compose.AsyncImage
import coil.request.ImageRequest

/**
 * 我发出的一条消息的已读情况：单聊「已读」/「未读」，群聊「N人已读」（为 0 时不显示）。
 * [rc] 为本会话的回执：用户 id → 该用户已读到的消息 id。发送中、失败或别人的消息为 null。
 */
fun receiptOf(conv: ChatConv, rc: Map<Int, Int>, st: State<ChatRepository.State>, m: ChatMsg): String? {
    // Messages with a non-positive id are not yet confirmed by the server, so they get no receipt
    // at all.
    val s = st.value
    if (m.sender != s.me || m.id <= 0 || m.recalled || m.kind == "system") return null
    return if (conv.kind == "group") {
        // A member counts as a reader once their latest read id reaches this message. For example,
        // with members [1, 2, 3], me = 1, rc = {2: 10, 3: 5} and m.id = 8, only user 2 qualifies,
        // giving "1人已读".
        val n = conv.members.count { it != s.me && (rc[it] ?: 0) >= m.id }
        if (n > 0) "${n}人已读" else null
    } else {
        // A single chat without a known peer has no one to check against, so no label is shown.
        val peer = conv.peer ?: return null
        if ((rc[peer] ?: 0) >= m.id) "已读" else "未读"
    }
}

/** 聊天气泡：我的在右（mine 色），别人的在左（other 色）。 */
@Composable
fun ChatBubble(mine: Boolean, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // The 260dp cap matches the width limit used for the quote and transcript boxes in MessageRow,
    // so stacked blocks line up.
    val c = wxColors()
    Box(modifier.widthIn(max = 260.dp).clip(RoundedCornerShape(6.dp)).background(if (mine) c.mine else c.other)
        .padding(horizontal = 11.dp, vertical = 8.dp)) { content() }
}

/** Opens a tapped link, phone number or e-mail address; forum links on our own server stay in the app. */
private fun openSpan(ctx: Context, s: TextSpan) {
    // Phone and e-mail spans become dial and compose intents; every other span type is treated as
    // a URL.
    val intent = when (s.type) {
        "phone" -> Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + s.value))
        "email" -> Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + s.value))
        else -> {
            val u = Uri.parse(s.value)
            val bbs = BbsLinkRouter.handler
            // The in-app route is taken only when a handler is registered, the link's host matches
            // the configured web server's host, and its path contains "/bbs/"; any other link
            // opens externally.
            if (bbs != null && u.host == Uri.parse(ServerAddress.web).host && (u.path ?: "").contains("/bbs/")) {
                // The handler takes the forum path from "/bbs/" on (BbsRoutes.forPath), not the web root's prefix
                bbs("/bbs/" + (u.path ?: "").substringAfter("/bbs/")); return
            }
            // Reached only when the forum branch did not return early.
            Intent(Intent.ACTION_VIEW, u)
        }
    }
    // FLAG_ACTIVITY_NEW_TASK lets the start work from a non-Activity context. Any failure, such as
    // no app handling the intent, is reduced to a short toast.
    runCatching { ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        .onFailure { Toast.makeText(ctx, "无法打开", Toast.LENGTH_SHORT).show() }
}

/**
 * 一条消息：系统消息与撤回提示居中；其余为头像 + 气泡（文字 / 图片 / 视频 / 文件 / 语音 / 聊天记录），
 * 引用、发送进度、失败重发、已读情况与转文字结果。长按弹出消息菜单；群聊里长按头像 @ 对方。
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MessageRow(
    repo: ChatRepository,
    state: ChatRepository.State,
    m: ChatMsg,
    onForward: (ChatMsg) -> Unit,
    onSelect: (ChatMsg) -> Unit,
    onMention: (Int) -> Unit,
    onFavorite: (ChatMsg) -> Unit,
    onRecord: (ChatMsg) -> Unit,
    receipt: String?,
    onReaders: (ChatMsg) -> Unit,
    onView: (ChatMsg) -> Unit,
    onPlayVideo: (ChatMsg) -> Unit,
    progress: SendProgress?,
    onReply: (ChatMsg) -> Unit,
    onRecall: (ChatMsg) -> Unit,
    onDelete: (ChatMsg) -> Unit,
    onHideTranscript: (Int) -> Unit,
    onSetInput: (String) -> Unit,
    player: VoicePlayer,
    transcript: Transcript?,
    onTranscribe: (ChatMsg) -> Unit,
    onResend: (ChatMsg) -> Unit,
) {
    val c = wxColors()
    val ctx = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // System messages return before any state is remembered, so they never show a menu, avatar or
    // receipt.
    if (m.kind == "system") { CenterNote(m.text.orEmpty()); return }
    val mine = m.sender == state.me
    if (m.recalled) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            // The recall notice names "你" for the user's own messages and the sender's display
            // name otherwise.
            CenterNote((if (mine) "你" else state.name(m.sender)) + "撤回了一条消息")
            // Re-editing is offered only for the user's own recalled messages that still carry
            // text; it puts that text back into the input box.
            if (mine && !m.text.isNullOrEmpty()) Text("重新编辑", color = c.green, fontSize = 12.sp,
                modifier = Modifier.clickable { onSetInput(m.text) })
        }
        return
    }
    // The menu flag lives in this row, and MessageBody receives longPress so that a long press on
    // any body kind can open it.
    var menu by remember { mutableStateOf(false) }
    val conv = state.convs[m.conv]
    val isGroup = conv?.kind == "group"
    val longPress = { menu = true }
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start, verticalAlignment = Alignment.Top) {
        if (!mine) {
            val sender = m.sender
            // The avatar's tap does nothing; a long press mentions the sender, but only in group
            // chats and only when a sender id exists.
            Box(Modifier.combinedClickable(onClick = {}, onLongClick = { if (isGroup && sender != null) onMention(sender) })) {
                UserAvatar(repo, state.users[sender], 40.dp, state.name(sender))
            }
            Spacer(Modifier.width(8.dp))
        }
        // With fill = false, the column takes only the width its content needs, so short bubbles
        // stay next to the avatar.
        Column(horizontalAlignment = if (mine) Alignment.End else Alignment.Start, modifier = Modifier.weight(1f, fill = false)) {
            if (!mine && isGroup) Text(state.name(m.sender), color = c.sub, fontSize = 12.sp, modifier = Modifier.padding(bottom = 3.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (mine) {
                    // Local send state 1 shows a spinner and state 2 a red error icon that resends
                    // on tap; other values show nothing.
                    when (m.localState) {
                        1 -> CircularProgressIndicator(Modifier.size(16.dp), color = c.sub, strokeWidth = 2.dp)
                        2 -> Icon(Icons.Filled.Error, "发送失败，点此重发", Modifier.size(20.dp).clickable { onResend(m) }, tint = c.red)
                    }
                    Spacer(Modifier.width(6.dp))
                }
                Box {
                    MessageBody(repo, state, m, mine, player, onView, onPlayVideo, onRecord, longPress)
                    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                        // Copy is offered only for text messages and puts the raw text on the
                        // clipboard.
                        if (m.kind == "text") DropdownMenuItem(text = { Text("复制") }, onClick = {
                            menu = false; clipboard.setText(AnnotatedString(m.text.orEmpty()))
                            Toast.makeText(ctx, "已复制", Toast.LENGTH_SHORT).show()
                        })
                        // Forward, favourite, quote and multi-select need a positive id, so they
                        // are hidden until the server confirms the message.
                        if (m.id > 0) {
                            DropdownMenuItem(text = { Text("转发") }, onClick = { menu = false; onForward(m) })
                            DropdownMenuItem(text = { Text("收藏") }, onClick = { menu = false; onFavorite(m) })
                            DropdownMenuItem(text = { Text("引用") }, onClick = { menu = false; onReply(m) })
                            DropdownMenuItem(text = { Text("多选") }, onClick = { menu = false; onSelect(m) })
                        }
                        // The voice menu toggles between requesting a transcript and hiding an
                        // existing one, depending on whether one is present.
                        if (m.kind == "voice" && m.id > 0) {
                            if (transcript == null) DropdownMenuItem(text = { Text("转文字") }, onClick = { menu = false; onTranscribe(m) })
                            else DropdownMenuItem(text = { Text("隐藏文字") }, onClick = { menu = false; onHideTranscript(m.id) })
                        }
                        // Recall is allowed inside the server's window, compared in milliseconds.
                        // With recallSeconds = 120, a message older than 120000 ms loses the
                        // option. The check runs only when the menu recomposes.
                        if (mine && m.id > 0 && System.currentTimeMillis() - m.at <= state.recallSeconds * 1000L)
                            DropdownMenuItem(text = { Text("撤回") }, onClick = { menu = false; onRecall(m) })
                        // Resend appears only for messages in the failed state, alongside the
                        // tappable error icon.
                        if (m.localState == 2) DropdownMenuItem(text = { Text("重发") }, onClick = { menu = false; onResend(m) })
                        // Delete is always offered, including for unconfirmed or failed messages.
                        DropdownMenuItem(text = { Text("删除", color = c.red) }, onClick = { menu = false; onDelete(m) })
                    }
                }
            }
            if (progress != null) {
                LinearProgressIndicator(progress = { progress.frac }, color = c.green, modifier = Modifier.width(140.dp).padding(top = 4.dp))
                // Phase 1 shows a processing label; otherwise the fraction is shown as a whole
                // percent, so a fraction of 0.427 reads "上传中 42%".
                Text(if (progress.phase == 1) "处理中…" else "上传中 ${(progress.frac * 100).toInt()}%", color = c.time, fontSize = 11.sp)
            }
            // A quoted message uses its stored name when present and otherwise resolves the
            // sender's name from state.
            m.reply?.let { r ->
                Text((r.name ?: state.name(r.sender)) + "：" + (r.text ?: ""), color = c.sub, fontSize = 12.sp, maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 4.dp).widthIn(max = 260.dp).clip(RoundedCornerShape(4.dp))
                        .background(c.divider.copy(alpha = 0.6f)).padding(horizontal = 8.dp, vertical = 5.dp))
            }
            if (transcript != null) {
                // Transcript state 0 shows a pending label; any other state shows its text, and
                // state 2 is drawn in red.
                val text = when (transcript.state) { 0 -> "转文字中…"; else -> transcript.text }
                Text(text, color = if (transcript.state == 2) c.red else c.text, fontSize = 14.sp,
                    modifier = Modifier.padding(top = 4.dp).widthIn(max = 260.dp).clip(RoundedCornerShape(6.dp))
                        .background(c.other).padding(horizontal = 10.dp, vertical = 6.dp))
            }
            // An unread receipt is highlighted in green. The receipt is clickable only in groups,
            // where it opens the list of readers.
            if (receipt != null) Text(receipt, color = if (receipt == "未读") c.green else c.time, fontSize = 11.sp,
                modifier = Modifier.padding(top = 2.dp).clickable(enabled = isGroup) { onReaders(m) })
        }
        if (mine) {
            Spacer(Modifier.width(8.dp))
            UserAvatar(repo, state.users[m.sender], 40.dp, state.name(m.sender))
        }
    }
}

/** 气泡里的内容，按消息类型。 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun MessageBody(
    repo: ChatRepository, state: ChatRepository.State, m: ChatMsg, mine: Boolean, player: VoicePlayer,
    onView: (ChatMsg) -> Unit, onPlayVideo: (ChatMsg) -> Unit, onRecord: (ChatMsg) -> Unit, onLongPress: () -> Unit,
) {
    val c = wxColors()
    val ctx = LocalContext.current
    // The remote URL may be null; images then fall back to the local URI, while files and voice
    // notes ignore taps.
    val url = repo.fileUrl(m)
    when {
        // When the repository has a token, the image request adds it as a "Token" Authorization
        // header so protected files can load.
        m.kind == "image" -> AsyncImage(
            model = ImageRequest.Builder(ctx).data(url ?: m.localUri)
                .apply { repo.authToken()?.let { addHeader("Authorization", "Token $it") } }.crossfade(true).build(),
            contentDescription = "图片", contentScale = ContentScale.Crop,
            modifier = Modifier.sizeIn(maxWidth = 180.dp, maxHeight = 220.dp).size(150.dp, 180.dp).clip(RoundedCornerShape(6.dp))
                .background(c.input).combinedClickable(onClick = { onView(m) }, onLongClick = onLongPress))
        m.isVideo -> {
            // The thumbnail starts from the cache entry for this message id, if there is one, and
            // loadThumb may fill it in later. Keying on m.id restarts loading when the row is
            // reused for another message.
            val thumb by produceState<Bitmap?>(VideoThumbs.cached("m" + m.id), m.id) { loadThumb(this, ctx, m, repo) }
            Box(Modifier.size(150.dp, 200.dp).clip(RoundedCornerShape(6.dp)).background(Color(0xFF222222))
                .combinedClickable(onClick = { onPlayVideo(m) }, onLongClick = onLongPress), contentAlignment = Alignment.Center) {
                // Until a thumbnail exists, only the dark box and the play button are drawn.
                thumb?.let { Image(it.asImageBitmap(), "视频", Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
                Box(Modifier.size(40.dp).clip(CircleShape).background(Color(0x88000000)), contentAlignment = Alignment.Center) {
                    Icon(Icons.Filled.PlayArrow, "播放视频", Modifier.size(26.dp), tint = Color.White)
                }
            }
        }
        // A tap downloads the file under its own name, or "file" when the name is missing, sending
        // the auth token along.
        m.kind == "file" -> Row(Modifier.width(230.dp).clip(RoundedCornerShape(6.dp)).background(c.other)
            .combinedClickable(onClick = { url?.let { downloadChatFile(ctx, it, m.name ?: "file", repo.authToken()) } }, onLongClick = onLongPress)
            .padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(m.name ?: "文件", color = c.onOther, fontSize = 15.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Text(humanSize(m.size), color = c.sub, fontSize = 12.sp)
            }
            Spacer(Modifier.width(8.dp))
            Icon(Icons.Filled.InsertDriveFile, null, Modifier.size(38.dp), tint = Color(0xFF5B8FF9))
        }
        m.kind == "voice" -> {
            // The duration is truncated to whole seconds with a floor of 1, so a missing or
            // sub-second duration shows as 1″.
            val secs = maxOf((m.dur ?: 0.0).toInt(), 1)
            // The stop icon shows only while the player reports this message's id as playing.
            val playing = player.playingId == m.id
            // Longer notes get a wider bubble, from 70dp up to 220dp at a minute.
            val w = (70 + secs.coerceAtMost(60) * 150 / 60).dp
            // Tapping asks the player to toggle playback for this id, and does nothing when no URL
            // is known.
            Box(Modifier.combinedClickable(onClick = {
                if (url != null) player.toggle(ctx, m.id, url, repo.authToken())
            }, onLongClick = onLongPress)) {
                ChatBubble(mine, Modifier.width(w)) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
                        modifier = Modifier.fillMaxWidth()) {
                        Icon(if (playing) Icons.Filled.Stop else Icons.Filled.VolumeUp, if (playing) "停止" else "播放语音",
                            Modifier.size(20.dp), tint = if (mine) c.onMine else c.onOther)
                        Spacer(Modifier.width(6.dp))
                        Text("$secs″", color = if (mine) c.onMine else c.onOther, fontSize = 15.sp)
                    }
                }
            }
        }
        m.kind == "record" -> RecordCard(m, Modifier.combinedClickable(onClick = { onRecord(m) }, onLongClick = onLongPress))
        else -> ChatBubble(mine) {
            val text = m.text.orEmpty()
            val conv = state.convs[m.conv]
            // The mentionable names are "所有人" plus the display names of the conversation's
            // members; members without a loaded user are skipped.
            val atNames = remember(conv?.members, state.users) { listOf("所有人") + (conv?.members ?: emptyList()).mapNotNull { state.users[it]?.name } }
            // Mentions of "所有人" or of the current user's own name count as mentions of me.
            val meNames = remember(state.me, state.users) { setOfNotNull("所有人", state.users[state.me]?.name) }
            // Spans are recomputed only when the text or the list of mentionable names changes.
            val spans = remember(text, atNames) { findSpans(text, atNames, meNames) }
            RichMessageText(
                richString(text, spans, Color(0xFF576B95), Color(0xFF576B95), c.green.copy(alpha = 0.2f)), spans,
                color = if (mine) c.onMine else c.onOther, fontSize = 16.sp, lineHeight = 22.sp,
                onSpan = { openSpan(ctx, it) }, onLongPress = onLongPress, onPressed = {},
            )
        }
    }
}
