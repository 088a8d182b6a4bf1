package cn.belmedex.mtclab.ui.screens.chat

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.os.PowerManager
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AddCircleOutline
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material.icons.outlined.EmojiEmotions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import cn.belmedex.mtclab.chat.ChatConv
import cn.belmedex.mtclab.chat.ChatMsg
import cn.belmedex.mtclab.chat.VoiceRecorder
import cn.belmedex.mtclab.ui.viewmodel.ChatViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 一个会话：消息列表（上滑加载更早、每 5 分钟一个时间分隔、已读情况、正在输入），
 * 输入栏（文字 + 引用 + 群聊 @、表情、按住说话、相册 / 文件），消息菜单与多选转发，
 * 以及聊天信息、会话内搜索、大图、视频与聊天记录查看。草稿按会话保存。
 */
@Composable
fun ChatScreen(
    onBack: () -> Unit,
    viewModel: ChatViewModel = hiltViewModel(),
) {
    val c = wxColors()
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val keyboard = LocalSoftwareKeyboardController.current
    val focusRequester = remember { FocusRequester() }
    val repo = viewModel.repo
    val st = viewModel.state.collectAsState()
    val msgs by viewModel.messages.collectAsState()
    val progress = viewModel.progress.collectAsState()
    val transcripts = viewModel.transcripts.collectAsState()
    val conv: ChatConv = st.value.convs[viewModel.conv] ?: ChatConv(id = viewModel.conv)
    val isGroup = conv.kind == "group"

    val tfv = remember { mutableStateOf(TextFieldValue("")) }
    val replyTo = remember { mutableStateOf<ChatMsg?>(null) }
    val atIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val voiceMode = remember { mutableStateOf(false) }
    val panel = remember { mutableStateOf(false) }
    val emojiPanel = remember { mutableStateOf(false) }
    val selecting = remember { mutableStateOf(false) }
    val selected = remember { mutableStateOf<Set<Int>>(emptySet()) }
    val forwardIds = remember { mutableStateOf<List<Int>>(emptyList()) }
    val recordOpen = remember { mutableStateOf<ChatMsg?>(null) }
    val readersOf = remember { mutableStateOf<ChatMsg?>(null) }
    val viewer = remember { mutableStateOf<ChatMsg?>(null) }
    val videoMsg = remember { mutableStateOf<ChatMsg?>(null) }
    val highlightId = remember { mutableStateOf<Int?>(null) }
    val recCancel = remember { mutableStateOf(false) }
    var recording by remember { mutableStateOf(false) }
    var showInfo by remember { mutableStateOf(false) }
    var showSearch by remember { mutableStateOf(false) }
    var mentionPicker by remember { mutableStateOf(false) }
    var original by remember { mutableStateOf(false) }
    var recent by remember { mutableStateOf(Emoji.recent(ctx)) }
    val player = remember { VoicePlayer() }
    val recorder = remember { VoiceRecorder(ctx) }
    val listState = rememberLazyListState()

    // The draft of this conversation fills the input once; it is saved again when the screen leaves.
    LaunchedEffect(viewModel.conv) { repo.drafts.value[viewModel.conv]?.let { setInput(tfv, it) } }
    val latestText = rememberUpdatedState(tfv.value.text)
    DisposableEffect(viewModel) { DraftSaveOnDispose(repo, viewModel, latestText) }
    DisposableEffect(Unit) { StopPlayerAndRecorder(player, recorder) }
    DisposableEffect(viewModel.conv) { VoicePlayerStopEffect(player) }

    // While the screen is resumed this conversation is the active one (no notifications, read on arrival).
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle, viewModel) {
        val observer = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME) { repo.activeConv = viewModel.conv; viewModel.markRead() }
            if (e == Lifecycle.Event.ON_PAUSE && repo.activeConv == viewModel.conv) repo.activeConv = null
        }
        lifecycle.addObserver(observer)
        ObserverDisposable(lifecycle, observer, repo, viewModel)
    }

    // Near the ear the voice note switches to the earpiece and the screen goes dark.
    val playingId = player.playingId
    DisposableEffect(playingId) {
        val sm = ctx.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val sensor = sm.getDefaultSensor(Sensor.TYPE_PROXIMITY)
        if (playingId == null || sensor == null) EmptyDisposable() else {
            val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
            val wakeLock = runCatching {
                pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "mtclab:voice")
            }.getOrNull()
            val listener = ProximityListener(sensor, player, ctx, Emoji.prefs(ctx).getBoolean("voice_earpiece", false), wakeLock)
            sm.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL)
            ProximityUnregister(sm, listener, wakeLock)
        }
    }

    LaunchedEffect(viewModel) { viewModel.toast.collect(ToastCollector(ctx)) }
    LaunchedEffect(viewModel) { viewModel.refill.collect(InputCollector(tfv)) }

    // Newest first, drawn bottom-up.
    val items = remember(msgs) { msgs.asReversed().toList() }
    LaunchedEffect(items.firstOrNull()?.id) {
        if (items.isNotEmpty()) { listState.scrollToItem(0); viewModel.markRead() }
    }
    // Near the top of the loaded history the next older page is fetched.
    LaunchedEffect(listState) {
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
            .collect { last -> val n = listState.layoutInfo.totalItemsCount; if (n > 0 && last >= n - 5) viewModel.loadOlder() }
    }

    fun jumpTo(id: Int) {
        scope.launch {
            if (!repo.ensureLoaded(viewModel.conv, id)) { Toast.makeText(ctx, "找不到这条消息", Toast.LENGTH_SHORT).show(); return@launch }
            delay(100)
            val idx = viewModel.messages.value.asReversed().indexOfFirst { it.id == id }
            if (idx >= 0) listState.scrollToItem(idx)
            highlightId.value = id
            delay(1500)
            if (highlightId.value == id) highlightId.value = null
        }
    }
    // A search result opened from the chat list lands here.
    LaunchedEffect(viewModel.conv) {
        repo.pendingJump.collect { p -> if (p != null && p.first == viewModel.conv) { repo.pendingJump.value = null; jumpTo(p.second) } }
    }

    fun send() {
        val text = tfv.value.text
        if (text.isBlank()) return
        val names = text
        val mentions: List<Any> = atIds.value
            .filter { id -> if (id == "all") names.contains("@所有人") else st.value.users[id.toIntOrNull()]?.name?.let { names.contains("@$it") } == true }
            .map { it.toIntOrNull() ?: it }
        viewModel.sendText(text, replyTo.value?.id, mentions)
        setInput(tfv, "")
        replyTo.value = null
        atIds.value = emptySet()
    }

    // Voice: press to record (asking for the microphone first), release to send, slide up to cancel.
    val micLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (!ok) Toast.makeText(ctx, "需要麦克风权限才能发送语音", Toast.LENGTH_SHORT).show()
    }
    fun voiceStart(): Boolean {
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            micLauncher.launch(Manifest.permission.RECORD_AUDIO)
            return false
        }
        player.stop()
        recCancel.value = false
        val ok = recorder.start()
        if (!ok) Toast.makeText(ctx, "无法开始录音", Toast.LENGTH_SHORT).show()
        recording = ok
        return ok
    }
    fun voiceEnd(cancel: Boolean) {
        recording = false
        if (cancel) { recorder.cancel(); return }
        val r = recorder.stop()
        if (r == null) Toast.makeText(ctx, "说话时间太短", Toast.LENGTH_SHORT).show()
        else viewModel.sendVoice(r.first, r.second)
    }
    val onVoiceStart = rememberUpdatedState(::voiceStart)
    val onVoiceEnd = rememberUpdatedState(::voiceEnd)
    val cancelPx = with(LocalDensity.current) { 80.dp.toPx() }
    val voiceGesture = remember { VoiceRecordGestureHandler(cancelPx, onVoiceStart, recCancel, onVoiceEnd) }

    val pickMedia = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(9)) { uris ->
        if (uris.isNotEmpty()) { viewModel.sendMedia(uris, original); panel.value = false }
    }
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) { viewModel.sendFile(uri, false); panel.value = false }
    }

    val itemContent = ChatScreenItemContent(
        items, items, highlightId, selecting, selected, repo, keyboard, isGroup, st, scope, ctx, conv, viewModel, player,
        st.value.receipts[viewModel.conv] ?: emptyMap(), progress, transcripts, forwardIds, panel, emojiPanel,
        focusRequester, tfv, atIds, voiceMode, recordOpen, readersOf, viewer, videoMsg, replyTo,
    )

    Column(Modifier.fillMaxSize().background(c.bg).imePadding()) {
        // Top bar: title with the typing note, or the selection count in select mode.
        Row(Modifier.fillMaxWidth().background(c.bar).statusBarsPadding().padding(horizontal = 4.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically) {
            if (selecting.value) {
                TextButton(onClick = { selecting.value = false; selected.value = emptySet() }) { Text("取消", color = c.text) }
                Text("已选 ${selected.value.size} 条", color = c.text, fontSize = 17.sp, fontWeight = FontWeight.Medium,
                    modifier = Modifier.weight(1f), textAlign = TextAlign.Center)
                Spacer(Modifier.width(64.dp))
            } else {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = c.text) }
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(st.value.title(conv), color = c.text, fontSize = 17.sp, fontWeight = FontWeight.Medium, maxLines = 1,
                        overflow = TextOverflow.Ellipsis)
                    val typing = (st.value.typing[viewModel.conv] ?: emptyList()).filter { it != st.value.me }
                    if (typing.isNotEmpty()) Text(
                        if (isGroup) typing.joinToString("、") { st.value.name(it) } + " 正在输入…" else "对方正在输入…",
                        color = c.sub, fontSize = 11.sp, maxLines = 1)
                }
                IconButton(onClick = { showInfo = true }) { Icon(Icons.Filled.MoreHoriz, "聊天信息", tint = c.text) }
            }
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth().clickable(
            interactionSource = null, indication = null) { panel.value = false; emojiPanel.value = false; keyboard?.hide() },
            state = listState, reverseLayout = true) {
            items(items.size, key = IndexedItemKey({ _, m -> m.id }, items), contentType = NullContentType(items)) { idx ->
                itemContent(this, idx)
            }
        }
        if (recording) {
            Text(if (recCancel.value) "松开手指，取消发送" else "上滑取消", color = if (recCancel.value) c.red else c.sub, fontSize = 13.sp,
                textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().background(c.inputBar).padding(6.dp))
        }
        if (selecting.value) {
            // Select mode: forward, favorite or delete the picked messages.
            Row(Modifier.fillMaxWidth().background(c.inputBar).navigationBarsPadding().padding(vertical = 6.dp),
                horizontalArrangement = Arrangement.SpaceEvenly) {
                val picked = msgs.filter { it.id in selected.value }
                TextButton(enabled = picked.isNotEmpty(), onClick = { forwardIds.value = picked.map { it.id } }) { Text("转发") }
                TextButton(enabled = picked.isNotEmpty(), onClick = {
                    scope.launch {
                        val (added, dup, denied) = repo.addFavorites(picked)
                        // On the main thread: the call may resume on the HTTP client's thread.
                        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                        Toast.makeText(ctx, "已收藏 $added 条" + (if (dup > 0) "，$dup 条已收藏过" else "") +
                            (if (denied > 0) "，$denied 条失败" else ""), Toast.LENGTH_SHORT).show()
                        selecting.value = false; selected.value = emptySet()
                        }
                    }
                }) { Text("收藏") }
                TextButton(enabled = picked.isNotEmpty(), onClick = {
                    viewModel.deleteMany(picked); selecting.value = false; selected.value = emptySet()
                }) { Text("删除", color = c.red) }
            }
        } else {
            replyTo.value?.let { r ->
                Row(Modifier.fillMaxWidth().background(c.inputBar).padding(start = 12.dp, end = 4.dp, top = 4.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Text("回复 ${st.value.name(r.sender)}：${r.preview()}", color = c.sub, fontSize = 13.sp, maxLines = 1,
                        overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                    IconButton(onClick = { replyTo.value = null }, modifier = Modifier.size(32.dp)) {
                        Icon(Icons.Filled.Close, "取消引用", Modifier.size(18.dp), tint = c.sub)
                    }
                }
            }
            // Input bar.
            Row(Modifier.fillMaxWidth().background(c.inputBar).padding(horizontal = 6.dp, vertical = 6.dp)
                .then(if (panel.value || emojiPanel.value) Modifier else Modifier.navigationBarsPadding()),
                verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = {
                    voiceMode.value = !voiceMode.value; panel.value = false; emojiPanel.value = false
                    if (voiceMode.value) keyboard?.hide()
                }) { Icon(if (voiceMode.value) Icons.Filled.Keyboard else Icons.Filled.Mic, if (voiceMode.value) "键盘" else "语音", tint = c.text) }
                if (voiceMode.value) {
                    Box(Modifier.weight(1f).height(40.dp).clip(RoundedCornerShape(6.dp))
                        .background(if (recording) c.divider else c.input).pointerInput(Unit, voiceGesture),
                        contentAlignment = Alignment.Center) {
                        Text(if (recording) "松开 发送" else "按住 说话", color = c.text, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                    }
                } else {
                    Box(Modifier.weight(1f).heightIn(min = 40.dp).clip(RoundedCornerShape(6.dp)).background(c.input)
                        .padding(horizontal = 10.dp, vertical = 9.dp), contentAlignment = Alignment.CenterStart) {
                        BasicTextField(
                            value = tfv.value,
                            onValueChange = { v ->
                                val old = tfv.value.text
                                // Typing a lone "@" in a group opens the member picker instead.
                                if (isGroup && v.text.length == old.length + 1 && v.selection.start > 0 &&
                                    v.text[v.selection.start - 1] == '@' && v.text.removeRange(v.selection.start - 1, v.selection.start) == old) {
                                    tfv.value = v.copy(text = old, selection = TextRange(v.selection.start - 1))
                                    mentionPicker = true
                                } else tfv.value = v
                                if (v.text != old && v.text.isNotEmpty()) viewModel.typing()
                            },
                            textStyle = TextStyle(color = c.text, fontSize = 16.sp),
                            cursorBrush = SolidColor(c.green), maxLines = 5,
                            modifier = Modifier.fillMaxWidth().focusRequester(focusRequester),
                        )
                    }
                }
                IconButton(onClick = {
                    emojiPanel.value = !emojiPanel.value; panel.value = false; voiceMode.value = false
                    if (emojiPanel.value) keyboard?.hide()
                }) { Icon(if (emojiPanel.value) Icons.Filled.Keyboard else Icons.Outlined.EmojiEmotions, "表情", tint = c.text) }
                if (tfv.value.text.isNotBlank() && !voiceMode.value) {
                    Box(Modifier.clip(RoundedCornerShape(5.dp)).background(c.green).clickable { send() }
                        .padding(horizontal = 14.dp, vertical = 8.dp)) { Text("发送", color = Color.White, fontSize = 15.sp) }
                } else {
                    IconButton(onClick = {
                        panel.value = !panel.value; emojiPanel.value = false
                        if (panel.value) keyboard?.hide()
                    }) { Icon(Icons.Filled.AddCircleOutline, "更多", tint = c.text) }
                }
            }
            if (emojiPanel.value) {
                Box(Modifier.navigationBarsPadding()) {
                    EmojiPanel(recent, tfv.value.text.isNotBlank(),
                        onPick = { e ->
                            val v = tfv.value
                            val s = v.selection.min.coerceIn(0, v.text.length)
                            val end = v.selection.max.coerceIn(s, v.text.length)
                            tfv.value = TextFieldValue(v.text.substring(0, s) + e + v.text.substring(end), TextRange(s + e.length))
                            Emoji.use(ctx, e); recent = Emoji.recent(ctx)
                        },
                        onDelete = {
                            val v = tfv.value
                            val s = v.selection.min.coerceIn(0, v.text.length)
                            if (s > 0) {
                                // Removes a whole code point (or a surrogate pair) before the cursor.
                                val before = v.text.substring(0, s)
                                val cut = before.offsetByCodePoints(before.length, -1)
                                tfv.value = TextFieldValue(before.substring(0, cut) + v.text.substring(s), TextRange(cut))
                            }
                        },
                        onSend = { send() })
                }
            }
            if (panel.value) {
                Row(Modifier.fillMaxWidth().background(c.inputBar).navigationBarsPadding().padding(vertical = 16.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
                    PanelButton(Icons.Filled.Photo, "相册") {
                        pickMedia.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
                    }
                    PanelButton(Icons.Filled.InsertDriveFile, "文件") { pickFile.launch(arrayOf("*/*")) }
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.clickable { original = !original }) {
                        Checkbox(checked = original, onCheckedChange = { original = it })
                        Text("原图", color = c.text, fontSize = 14.sp)
                    }
                }
            }
        }
    }

    if (showInfo) ChatInfoDialog(repo, st.value, conv,
        onDismiss = { showInfo = false },
        onClear = { viewModel.clearHistory() },
        onLeft = { showInfo = false; onBack() },
        onSearch = { showInfo = false; showSearch = true })
    if (showSearch) ConvSearchDialog(repo, st.value, conv,
        onDismiss = { showSearch = false },
        onJump = { id -> showSearch = false; jumpTo(id) },
        onImage = { viewer.value = it },
        onVideo = { videoMsg.value = it })
    viewer.value?.let { m -> ImageViewer(repo, m) { viewer.value = null } }
    videoMsg.value?.let { m ->
        val url = repo.fileUrl(m)
        if (url == null) videoMsg.value = null
        else VideoPlayerDialog(Uri.parse(url), repo.authToken(),
            { downloadChatFile(ctx, url, m.name ?: "video.mp4", repo.authToken()) }, { videoMsg.value = null })
    }
    recordOpen.value?.let { m -> RecordViewerDialog(repo, m) { recordOpen.value = null } }
    readersOf.value?.let { m -> ReadersDialog(st.value.receipts[viewModel.conv] ?: emptyMap(), conv, m, st.value) { readersOf.value = null } }
    if (forwardIds.value.isNotEmpty()) ForwardDialog(st.value, forwardIds.value.size,
        onDismiss = { forwardIds.value = emptyList() },
        onForward = { convs, merge ->
            viewModel.forward(forwardIds.value, convs, merge) {
                forwardIds.value = emptyList(); selecting.value = false; selected.value = emptySet()
            }
        })
    if (mentionPicker) MentionPicker(st.value, conv,
        onDismiss = { mentionPicker = false },
        onPick = { uid ->
            mentionPicker = false
            if (uid == null) {
                val v = tfv.value
                val s = v.selection.min.coerceIn(0, v.text.length)
                tfv.value = TextFieldValue(v.text.substring(0, s) + "@所有人 " + v.text.substring(s), TextRange(s + 5))
                atIds.value = atIds.value + "all"
            } else InsertMentionAction(isGroup, focusRequester, keyboard, st, tfv, atIds, voiceMode)(uid)
        })
}

@Composable
private fun PanelButton(icon: androidx.compose.ui.graphics.vector.ImageVector, label: String, onClick: () -> Unit) {
    val c = wxColors()
    Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.clickable(onClick = onClick)) {
        Box(Modifier.size(56.dp).clip(RoundedCornerShape(12.dp)).background(c.input), contentAlignment = Alignment.Center) {
            Icon(icon, label, Modifier.size(28.dp), tint = c.text)
        }
        Text(label, color = c.sub, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
    }
}

/** 群消息的已读 / 未读成员。 */
@Composable
private fun ReadersDialog(rc: Map<Int, Int>, conv: ChatConv, m: ChatMsg, st: cn.belmedex.mtclab.chat.ChatRepository.State, onDismiss: () -> Unit) {
    val others = conv.members.filter { it != st.me }
    val (read, unread) = others.partition { (rc[it] ?: 0) >= m.id }
    AlertDialog(onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("知道了") } },
        title = { Text("消息接收人列表") },
        text = {
            Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                Text("已读（${read.size}）", fontWeight = FontWeight.Medium)
                Text(read.joinToString("、") { st.name(it) }.ifEmpty { "—" }, modifier = Modifier.padding(bottom = 10.dp))
                Text("未读（${unread.size}）", fontWeight = FontWeight.Medium)
                Text(unread.joinToString("、") { st.name(it) }.ifEmpty { "—" })
            }
        })
}

/** 选择转发到的会话（可多选）；多条消息时可选逐条或合并转发。 */
@Composable
private fun ForwardDialog(st: cn.belmedex.mtclab.chat.ChatRepository.State, count: Int, onDismiss: () -> Unit, onForward: (List<Int>, Boolean) -> Unit) {
    val c = wxColors()
    var picked by remember { mutableStateOf(listOf<Int>()) }
    var merge by remember { mutableStateOf(false) }
    val convs = st.sortedConvs()
    AlertDialog(onDismissRequest = onDismiss,
        confirmButton = { TextButton(enabled = picked.isNotEmpty(), onClick = { onForward(picked, merge) }) {
            Text(if (picked.isEmpty()) "发送" else "发送(${picked.size})") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text("转发给") },
        text = {
            Column {
                if (count > 1) Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.clickable { merge = !merge }) {
                    Checkbox(checked = merge, onCheckedChange = { merge = it })
                    Text("合并转发（$count 条）")
                }
                LazyColumn(Modifier.heightIn(max = 400.dp)) {
                    items(convs.size, key = { convs[it].id }) { i ->
                        val cv = convs[i]
                        val on = cv.id in picked
                        Row(Modifier.fillMaxWidth().clickable { picked = if (on) picked - cv.id else picked + cv.id }.padding(vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(checked = on, onCheckedChange = { picked = if (on) picked - cv.id else picked + cv.id })
                            Text(st.title(cv), color = c.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
            }
        })
}

/** 群聊里输入 @ 后选择要提醒的人；null 表示「所有人」。 */
@Composable
private fun MentionPicker(st: cn.belmedex.mtclab.chat.ChatRepository.State, conv: ChatConv, onDismiss: () -> Unit, onPick: (Int?) -> Unit) {
    val members = conv.members.filter { it != st.me }.sortedBy { st.name(it) }
    AlertDialog(onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text("选择提醒的人") },
        text = {
            LazyColumn(Modifier.heightIn(max = 420.dp)) {
                item { Text("所有人", Modifier.fillMaxWidth().clickable { onPick(null) }.padding(vertical = 10.dp)) }
                items(members.size, key = { members[it] }) { i ->
                    Text(st.name(members[i]), Modifier.fillMaxWidth().clickable { onPick(members[i]) }.padding(vertical = 10.dp))
                }
            }
        })
}
