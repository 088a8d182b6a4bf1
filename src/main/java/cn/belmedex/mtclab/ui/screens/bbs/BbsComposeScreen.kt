package cn.belmedex.mtclab.ui.screens.bbs

import android.net.Uri
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.belmedex.mtclab.bbs.BTag
import cn.belmedex.mtclab.ui.theme.skin.LocalSkinTokens
import cn.belmedex.mtclab.ui.viewmodel.BbsComposeViewModel
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BbsComposeScreen(vm: BbsComposeViewModel) {
    val nav = LocalBbsNav.current
    val c = bbsColors()
    val state by vm.state.collectAsState()
    val meta by vm.meta.collectAsState()
    val toast by vm.toast.collectAsState()
    val initialContent by vm.initialContent.collectAsState()
    val snack = remember { SnackbarHostState() }
    val scope = androidx.compose.runtime.rememberCoroutineScope()

    // TextFieldValue：保留光标/选区（插入媒体要在光标处插）；预填用 LaunchedEffect 写进去
    var body by rememberSaveable(stateSaver = TextFieldValue.Saver) { mutableStateOf(TextFieldValue("")) }
    var prefilled by rememberSaveable { mutableStateOf(false) }
    var showMediaMenu by remember { mutableStateOf(false) }
    var exitDialog by remember { mutableStateOf(false) }
    var tagInput by remember { mutableStateOf("") }
    var tagSugs by remember { mutableStateOf<List<BTag>>(emptyList()) }
    // 进入时草稿正文快照：与此不同即视为「改过」，退出才据此决定弹不弹框
    var baselineText by remember { mutableStateOf("") }

    // 预填编辑正文（initialContent 到达后只写入一次）
    LaunchedEffect(initialContent) {
        val ic = initialContent
        // prefilled survives recreation through rememberSaveable, so a restored body is not
        // overwritten by initialContent arriving again.
        if (ic != null && !prefilled) {
            body = TextFieldValue(ic)
            baselineText = ic
            prefilled = true
        }
    }

    // toast 一次性消费，用后清空避免重 fire
    LaunchedEffect(toast) {
        // Clearing the value lets the same message fire again later, because the key changes from
        // null back to text.
        toast?.let { snack.showSnackbar(it); vm.toast.value = null }
    }
    // 需要网页处理时：先返回，再打开网页
    LaunchedEffect(state.needWeb) {
        // The order matters: back first, so the web page opens in place of this screen rather than
        // on top of it.
        state.needWeb?.let { url -> nav.back(); nav.web(url) }
    }

    // 保存成功：返回并打开该帖
    LaunchedEffect(state.done) {
        // A value above zero is the id of the saved post. Zero means nothing has been saved yet.
        if (state.done > 0) {
            nav.back()
            nav.post(state.done)
        }
    }

    // 标签自动补全：输入停顿 250ms 后查询联想，滤掉已添加的标签，最多 8 条
    LaunchedEffect(tagInput) {
        val q = tagInput.trim()
        // Blank input clears suggestions at once, without waiting for the delay.
        if (q.isBlank()) {
            tagSugs = emptyList()
        } else {
            // A new keystroke changes tagInput, which cancels this effect during the delay. A
            // suggestion query runs only once typing pauses for 250ms.
            kotlinx.coroutines.delay(250)
            val list = vm.tagSuggest(q)
            // Tags already added are dropped with a case-insensitive comparison, and at most 8
            // suggestions are kept.
            tagSugs = list.filter { t -> state.tags.none { it.equals(t.name, true) } }.take(8)
        }
    }

    // 是否「有未保存修改」：正文相对进入时的基线有改动，或新建时已填了标题
    val dirty = body.text != baselineText ||
            (state.editingId == 0 && state.title.isNotBlank())

    // 只在「改过」且不在保存中时拦返回手势弹框；否则放行直退
    val backGuard = dirty && !state.saving
    // The gesture is intercepted only while backGuard holds. While saving, back leaves directly,
    // even with unsaved edits.
    androidx.activity.compose.BackHandler(backGuard) {
        exitDialog = true
    }

    // 上传后把媒体折成 Markdown，插入到当前光标处（替换选区）
    fun uploadAndInsert(uri: Uri, label: String, mediaType: String) {
        // This coroutine belongs to the composition, so an upload still running is cancelled when
        // the screen leaves.
        scope.launch {
            val up = vm.upload(uri, label, mediaType)
            // A null result inserts nothing.
            if (up != null) {
                val snippet = markdownMedia(up.label, up.url, mediaType)
                val cur = body
                // The text and selection are read after the upload finishes, so the snippet lands
                // at the cursor as it is then, not where it was when the file was picked. Clamping
                // keeps both substring calls in range.
                val lo = cur.selection.min.coerceIn(0, cur.text.length)
                val hi = cur.selection.max.coerceIn(0, cur.text.length)
                body = TextFieldValue(
                    cur.text.substring(0, lo) + snippet + cur.text.substring(hi),
                    TextRange(lo + snippet.length),
                )
            }
        }
    }

    // Each picked item gets its own upload coroutine. Snippets are inserted in the order uploads
    // finish, not the order they were picked. Each insert moves the cursor past its snippet, so
    // later ones do not overwrite earlier ones.
    val pickMulti = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.PickMultipleVisualMedia(maxItems = 9)
    ) { uris ->
        uris.forEach { uploadAndInsert(it, "图片", "image") }
    }
    // A cancelled picker yields null, and then nothing is uploaded.
    val pickVideo = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia()
    ) { uri: Uri? ->
        uri?.let { uploadAndInsert(it, "视频", "media") }
    }
    val pickFile = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.GetMultipleContents()
    ) { uris ->
        uris.forEach { uploadAndInsert(it, "附件", "any") }
    }

    // This flag decides the page title, whether the save-draft action is shown, and which choices
    // the exit dialog offers.
    val originallyPublished = state.status == "published"
    val pageTitle = when {
        state.editingId > 0 && originallyPublished -> "编辑帖子"
        state.editingId > 0 -> "编辑草稿"
        state.kind == "help" -> "发布求助"
        else -> "发布技术分享"
    }

    Scaffold(
        snackbarHost = { SnackbarHost(snack) },
        containerColor = c.card,
        topBar = {
            TopAppBar(
                title = { Text(pageTitle, fontSize = 17.sp, fontWeight = FontWeight.SemiBold) },
                navigationIcon = {
                    IconButton(onClick = { if (dirty) exitDialog = true else nav.back() }) {
                        Icon(skinIcon(SkinIcon.Back, null)!!, null)
                    }
                },
                actions = {
                    // 编辑已发帖时不提供「存草稿」
                    if (!originallyPublished) {
                        // Only the body baseline is reset. The title term of dirty still counts
                        // for a new post with a non-blank title.
                        TextButton(onClick = { vm.saveDraft(body.text); baselineText = body.text },
                            enabled = !state.saving) {
                            Text("存草稿", fontWeight = FontWeight.SemiBold)
                        }
                    }
                    androidx.compose.material3.Button(
                        onClick = { vm.publish(body.text) },
                        modifier = Modifier.padding(end = 8.dp).height(36.dp),
                        enabled = !state.saving && state.uploading == null,
                        contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 16.dp),
                    ) {
                        Text(
                            if (originallyPublished) "保存" else "发布",
                            fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                        )
                    }
                },
                colors = androidx.compose.material3.TopAppBarDefaults.topAppBarColors(containerColor = c.card),
            )
        },
        bottomBar = {
            Surface(
                color = c.card,
                shadowElevation = if (LocalSkinTokens.current.isGlass) 0.dp else 8.dp,
            ) {
                // 格式化工具栏：B/I + 多图 + 视频 + 附件
                Row(Modifier.padding(horizontal = 16.dp, vertical = 4.dp).fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    // Index 0 and index 1 pick different wrappers from md.wrapSpan. applySpan
                    // writes the result over the current selection.
                    IconButton(onClick = { body = body.applySpan(md.wrapSpan(body, 0)) },
                        modifier = Modifier.size(34.dp)) {
                        androidx.compose.foundation.Image(skinIcon(SkinIcon.Bold, c.ink2)!!, null, Modifier.size(17.dp))
                    }
                    IconButton(onClick = { body = body.applySpan(md.wrapSpan(body, 1)) },
                        modifier = Modifier.size(34.dp)) {
                        androidx.compose.foundation.Image(skinIcon(SkinIcon.Italic, c.ink2)!!, null, Modifier.size(17.dp))
                    }
                    Spacer(Modifier.width(4.dp))
                    IconButton(onClick = { showMediaMenu = true }, modifier = Modifier.size(34.dp)) {
                        androidx.compose.foundation.Image(skinIcon(SkinIcon.Image, c.ink2)!!, null, Modifier.size(17.dp))
                    }
                    androidx.compose.material3.DropdownMenu(expanded = showMediaMenu, onDismissRequest = { showMediaMenu = false }) {
                        androidx.compose.material3.DropdownMenuItem(text = { Text("选图片（多选，最多 9）") },
                            leadingIcon = { androidx.compose.foundation.Image(skinIcon(SkinIcon.Image, c.accentInk)!!, null, Modifier.size(17.dp)) },
                            onClick = { showMediaMenu = false; pickMulti.launch(androidx.activity.result.PickVisualMediaRequest(androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia.ImageOnly)) })
                        androidx.compose.material3.DropdownMenuItem(text = { Text("选视频") },
                            leadingIcon = { androidx.compose.foundation.Image(skinIcon(SkinIcon.Play, c.accentInk)!!, null, Modifier.size(17.dp)) },
                            onClick = { showMediaMenu = false; pickVideo.launch(androidx.activity.result.PickVisualMediaRequest(androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia.VideoOnly)) })
                        androidx.compose.material3.DropdownMenuItem(text = { Text("选附件（多选）") },
                            leadingIcon = { androidx.compose.foundation.Image(skinIcon(SkinIcon.Paperclip, c.accentInk)!!, null, Modifier.size(17.dp)) },
                            onClick = { showMediaMenu = false; pickFile.launch("*/*") })
                    }
                    Spacer(Modifier.width(2.dp))
                    Spacer(Modifier.weight(1f))
                    Text("光标处插入", color = c.ink3, fontSize = 10.sp)
                }
            }
        },
    ) { pad ->
        Column(Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState())) {
            // 上传状态行（空闲时保留占位高度）
            Row(
                Modifier.fillMaxWidth().height(26.dp).padding(horizontal = 16.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The row keeps a fixed 26dp height, so the form does not shift when this text
                // appears or disappears.
                state.uploading?.let { Text("上传 $it …", color = c.accentInk, fontSize = 12.sp) }
            }
            // 标题
            OutlinedTextField(
                value = state.title, onValueChange = vm::setTitle,
                label = { Text("标题") }, singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            )
            // 摘要
            OutlinedTextField(
                value = state.summary, onValueChange = vm::setSummary,
                label = { Text("摘要（选填，列表展示）") }, singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 8.dp),
            )
            // 分类 chips（locked 时不给切换）
            if (meta.categories.isNotEmpty() && !state.locked) {
                Row(Modifier.fillMaxWidth()
                    .horizontalScroll(androidx.compose.foundation.rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    meta.categories.forEach { SkinBadge(it.name, state.categoryId == it.id, onClick = { vm.setCategoryId(it.id) }) }
                }
            }
            // 标签 chips + 自动补全
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically) {
                state.tags.forEach { t -> SkinBadge(t, true, onClick = { vm.removeTag(t) }) }
            }
            Column {
                OutlinedTextField(
                    value = tagInput,
                    onValueChange = { tagInput = it },
                    label = { Text("添加标签，回车") }, singleLine = true,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 4.dp)
                        .onKeyEvent {
                            // Returning true consumes Enter so the single-line field does not
                            // handle it. Clearing the input also clears the suggestion list
                            // through the effect keyed on tagInput.
                            if (it.key == Key.Enter && tagInput.isNotBlank()) { vm.addTag(tagInput); tagInput = ""; true } else false
                        },
                )
                // 自动补全下拉
                val sugs = tagSugs
                if (sugs.isNotEmpty()) {
                    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)
                        .surface(c.card, radius = 12.dp)
                        .verticalScroll(rememberScrollState())) {
                        // Picking a suggestion adds it and empties the input, which in turn clears
                        // the list.
                        sugs.forEach { t ->
                            Text("#${t.name}", color = c.ink, fontSize = 13.sp,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { vm.addTag(t.name); tagInput = "" }
                                    .padding(horizontal = 12.dp, vertical = 8.dp))
                        }
                    }
                }
            }
            // 正文 Markdown 编辑
            Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 16.dp)) {
                OutlinedTextField(
                    value = body, onValueChange = { body = it },
                    label = { Text("正文（Markdown：**粗体** # 标题 - 列表 讨论代码支持图片）") },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 320.dp),
                )
            }
        }
    }

    // 预览弹窗（全屏，含关闭钮）
    if (state.preview != null || state.previewLoading) {
        // The dialog is open while a preview is loading or present. Dismissing it or tapping close
        // both go through closePreview.
        androidx.compose.ui.window.Dialog(
            onDismissRequest = { vm.closePreview() },
            properties = androidx.compose.ui.window.DialogProperties(usePlatformDefaultWidth = false),
        ) {
            androidx.compose.material3.Surface(
                modifier = Modifier.fillMaxSize(),
                color = c.card,
            ) {
                Column(Modifier.fillMaxSize()) {
                    Row(Modifier.fillMaxWidth().height(52.dp).padding(horizontal = 8.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Text("预览", color = c.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                        IconButton(onClick = { vm.closePreview() }) {
                            // skinIcon may return null here, so a platform drawable is used
                            // instead of the non-null assertion used elsewhere.
                            androidx.compose.foundation.Image(skinIcon(SkinIcon.Close, c.ink)
                                ?: androidx.compose.ui.graphics.vector.rememberVectorPainter(androidx.compose.ui.graphics.vector.ImageVector.vectorResource(android.R.drawable.ic_menu_close_clear_cancel)),
                                null, Modifier.size(24.dp))
                        }
                    }
                    Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
                        when {
                            // Loading is checked first, so the spinner shows even when an older
                            // preview is still held.
                            state.previewLoading -> CircularProgressIndicator(Modifier.padding(24.dp))
                            state.preview != null -> md.MdView(state.preview!!)
                            else -> {}
                        }
                    }
                }
            }
        }
    }

    // 返回确认：有未保存改动时弹出
    if (exitDialog) {
        androidx.compose.material3.AlertDialog(
            onDismissRequest = { exitDialog = false },
            confirmButton = {
                if (!originallyPublished) {
                    // The draft is saved before leaving. The exit dialog is closed first, so it is
                    // not left open over the previous screen.
                    TextButton(onClick = { vm.saveDraft(body.text); exitDialog = false; nav.back() }) {
                        Text("存草稿", fontWeight = FontWeight.SemiBold)
                    }
                } else {
                    // For a post that is already published, leaving discards the edits. No draft
                    // is written.
                    TextButton(onClick = { exitDialog = false; nav.back() }) {
                        Text("放弃修改", fontWeight = FontWeight.SemiBold)
                    }
                }
            },
            dismissButton = {
                Row {
                    if (!originallyPublished) {
                        TextButton(onClick = { exitDialog = false; nav.back() }) {
                            Text("丢弃")
                        }
                    }
                    TextButton(onClick = { exitDialog = false }) {
                        Text("继续编辑")
                    }
                }
            },
            title = { Text("有未保存的内容") },
            text = {
                Text(
                    if (originallyPublished) "放弃这次修改？"
                    else "要把内容存进草稿箱吗？",
                )
            },
        )
    }
}

/** 按扩展名粗判是否图片，决定折成 MD 图片语法还是链接 */
private fun guessIsImage(label: String, url: String): Boolean {
    // The label comes first in the joined string, so the endsWith check effectively tests the end
    // of url. For example, "图片" + ".../a.PNG" lowercases to a string ending in "png".
    val s = (label + url).lowercase()
    return listOf("jpg", "jpeg", "png", "gif", "webp", "svg", "bmp", "tiff").any { s.endsWith(it) }
}

/** 把媒体折成 Markdown 插入：图片 → ![name](url)，其他 → [name](url)。 */
private fun markdownMedia(label: String, url: String, mediaType: String): String {
    // An upload of type "image" is always written as image syntax. Other types, such as video sent
    // as "media", become images only when the extension check matches.
    val isImg = mediaType == "image" || guessIsImage(label, url)
    return if (isImg) "![$label]($url)" else "[$label]($url)"
}

/** 在当前选区处写入 span.before + span.insert + span.after（生成新的 TextFieldValue，把光标挪到 insert 尾部）。 */
private fun TextFieldValue.applySpan(span: md.MdSpan): TextFieldValue {
    val old = text
    val s = selection.start.coerceIn(0, old.length)
    val e = selection.end.coerceIn(0, old.length)
    // A selection dragged backwards has start > end. Sorting the two ends keeps both substring
    // calls valid and makes the span replace the selected text.
    val (lo, hi) = if (s <= e) s to e else e to s
    val inserted = span.insert
    val newText = old.substring(0, lo) + span.before + inserted + span.after + old.substring(hi)
    // Worked example: text "abcd", selection 1..3, before "[", insert "x", after "]" gives
    // "a[x]d", and the cursor ends at 1 + 2 = 3, just after "x".
    val newCursor = lo + (span.before + inserted).length
    return TextFieldValue(newText, androidx.compose.ui.text.TextRange(newCursor))
}
