/*
 * Builds the forum compose screens in Jetpack Compose. The main screen reads a
 * BbsComposeViewModel's state, meta, toast and initial-content flows, and keeps the Markdown body
 * locally as a TextFieldValue so the cursor and selection survive. The body reaches the view model
 * only as plain text, on save, publish, preview and AI suggestion. One-shot effects react to state
 * fields (toast, needWeb, done) by showing a snackbar or navigating, and media picked through
 * activity-result launchers is uploaded through the view model and spliced into the body. The
 * helpers insert, linePrefix, block, applySpan and md.wrapSpan each rewrite a TextFieldValue the
 * same way: cut the text at the clamped selection, add markup, and place a new cursor.
 */
package cn.belmedex.mtclab.ui.screens.bbs

import androidx.compose.material.icons.outlined.Lightbulb
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.material.icons.outlined.AutoAwesome
import cn.belmedex.mtclab.ui.viewmodel.BbsComposeState
import androidx.compose.ui.res.vectorResource
import cn.belmedex.mtclab.bbs.BBlock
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
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.rememberCoroutineScope
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.Checklist
import androidx.compose.material.icons.outlined.Code
import androidx.compose.material.icons.outlined.EmojiEmotions
import androidx.compose.material.icons.outlined.FormatBold
import androidx.compose.material.icons.outlined.FormatItalic
import androidx.compose.material.icons.outlined.FormatListBulleted
import androidx.compose.material.icons.outlined.FormatListNumbered
import androidx.compose.material.icons.outlined.FormatQuote
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.TableChart
import androidx.compose.material.icons.outlined.Title
import androidx.compose.material.icons.outlined.VideoLibrary
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.State
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.InputChip
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import cn.belmedex.mtclab.bbs.BCategory
import cn.belmedex.mtclab.bbs.BMeta

/**
 * Screen for writing or editing a post. Title, summary, kind, category and tags come from
 * vm.state. The body, the tag input, the suggestions and the dialog flags are local, and the body
 * reaches the view model only when a button passes body.text.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BbsComposeScreen(vm: BbsComposeViewModel) {
    val nav = LocalBbsNav.current
    val c = bbsColors()
    // All four flows are collected as Compose state, so each emission recomposes the screen and
    // restarts any LaunchedEffect keyed on the changed value.
    val state by vm.state.collectAsState()
    val meta by vm.meta.collectAsState()
    val toast by vm.toast.collectAsState()
    val initialContent by vm.initialContent.collectAsState()
    // Built with plain remember, so the snackbar host and its queue are rebuilt after a
    // configuration change.
    val snack = remember { SnackbarHostState() }
    // The scope belongs to this composition, so uploads launched from it are cancelled if the
    // screen leaves composition.
    val scope = androidx.compose.runtime.rememberCoroutineScope()

    // TextFieldValue：保留光标/选区（插入媒体要在光标处插）；预填用 LaunchedEffect 写进去
    val bodyState = rememberSaveable(stateSaver = TextFieldValue.Saver) { mutableStateOf(TextFieldValue("")) }
    // body is the delegated view of bodyState. bodyState itself is handed to previewBody and
    // requestAiSuggest so they read the latest value when clicked.
    var body by bodyState
    // prefilled is saveable, so a body restored after a configuration change is not overwritten by
    // initialContent a second time.
    var prefilled by rememberSaveable { mutableStateOf(false) }
    // These flags and the tag input use plain remember, so they reset after a configuration
    // change.
    var showMediaMenu by remember { mutableStateOf(false) }
    var exitDialog by remember { mutableStateOf(false) }
    var tagInput by remember { mutableStateOf("") }
    var tagSugs by remember { mutableStateOf<List<BTag>>(emptyList()) }
    // 进入时草稿正文快照：与此不同即视为「改过」，退出才据此决定弹不弹框
    var baselineText by rememberSaveable { mutableStateOf("") }

    // 预填编辑正文（initialContent 到达后只写入一次）
    LaunchedEffect(initialContent) {
        val ic = initialContent
        // The prefilled guard stops a later re-emission of initialContent from replacing typed
        // text. Setting baselineText to the same string keeps the freshly loaded body from
        // counting as dirty.
        if (ic != null && !prefilled) {
            body = TextFieldValue(ic)
            baselineText = ic
            prefilled = true
        }
    }

    // toast 一次性消费，用后清空避免重 fire
    LaunchedEffect(toast) {
        // showSnackbar suspends until the snackbar is dismissed, so the toast is cleared only
        // afterwards. If a new toast arrives meanwhile, this effect restarts and the pending wait
        // is cancelled.
        toast?.let { snack.showSnackbar(it); vm.toast.value = null }
    }
    // 需要网页处理时：先返回，再打开网页
    LaunchedEffect(state.needWeb) {
        // Keyed on the url, so the same url set twice in a row does not fire again. back() runs
        // before web(url), so the compose screen is left before the page opens.
        state.needWeb?.let { url -> nav.back(); nav.web(url) }
    }

    // 保存成功：返回并打开该帖
    LaunchedEffect(state.done) {
        // done holds the saved post's id, with zero meaning not yet saved. After leaving the
        // editor, that id is passed to nav.post.
        if (state.done > 0) {
            nav.back()
            nav.post(state.done)
        }
    }

    // 标签自动补全：输入停顿 250ms 后查询联想，滤掉已添加的标签，最多 8 条
    LaunchedEffect(tagInput) {
        // The debounce works because any change to tagInput cancels this coroutine mid-delay.
        // Blank input clears the suggestions at once without calling the view model.
        val q = tagInput.trim()
        if (q.isBlank()) {
            tagSugs = emptyList()
        } else {
            kotlinx.coroutines.delay(250)
            val list = vm.tagSuggest(q)
            // Existing tags are compared ignoring case, so with 'Kotlin' already added a
            // suggestion 'kotlin' is dropped. Filtering runs before take(8), so up to eight new
            // names can remain.
            tagSugs = list.filter { t -> state.tags.none { it.equals(t.name, true) } }.take(8)
        }
    }

    // 是否「有未保存修改」：正文相对进入时的基线有改动，或新建时已填了标题
    val dirty = body.text != baselineText ||
            (state.editingId == 0 && state.title.isNotBlank())

    // 只在「改过」且不在保存中时拦返回手势弹框；否则放行直退
    val backGuard = dirty && !state.saving
    // BackHandler only covers the system back gesture. The top bar's arrow checks dirty alone, so
    // it still opens the dialog while saving.
    androidx.activity.compose.BackHandler(backGuard) {
        exitDialog = true
    }

    // 上传后把媒体折成 Markdown，插入到当前光标处（替换选区）
    fun uploadAndInsert(uri: Uri, label: String, mediaType: String) {
        // Each upload runs in its own coroutine, and the body is read after the upload returns.
        // Text typed meanwhile is kept, and the returned string goes in as is at the cursor as it
        // is then. A null result inserts nothing.
        scope.launch {
            val up = vm.upload(uri, label, mediaType)
            if (up != null) {
                val snippet = up
                val cur = body
                // Selection bounds are clamped into the text, and min/max handle a backwards
                // selection. Example: body 'abcd' with the cursor at 2 and snippet '[x](u)' gives
                // 'ab[x](u)cd' with the cursor at 8.
                val lo = cur.selection.min.coerceIn(0, cur.text.length)
                val hi = cur.selection.max.coerceIn(0, cur.text.length)
                body = TextFieldValue(
                    cur.text.substring(0, lo) + snippet + cur.text.substring(hi),
                    TextRange(lo + snippet.length),
                )
            }
        }
    }

    // Allows up to 9 images per pick, and each URI gets its own upload. With several uploads in
    // flight, their order in the body depends on when each one returns.
    val pickMulti = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.PickMultipleVisualMedia(maxItems = 9)
    ) { uris ->
        uris.forEach { uploadAndInsert(it, "图片", "image") }
    }
    // Cancelling the picker delivers null, which is ignored.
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

    // Only the 'published' status changes behavior. It hides the draft button, relabels publish as
    // save, and turns the exit dialog into a discard prompt.
    val originallyPublished = state.status == "published"
    // The branches are tried in order: an existing published post, then any other existing post,
    // then a new post by kind. Any kind other than 'help' gets the share title.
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
                        // Saving a draft moves the baseline to the current body, so body edits
                        // stop counting as unsaved until the next change. The title rule for new
                        // posts is not touched.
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
                        // The button is enabled only when not saving and when uploading is null.
                        // Its label is 保存 for a published post and 发布 otherwise.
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
                    // Bold and italic build an MdSpan from the current selection and splice it in
                    // with applySpan. Kind 0 gives bold and 1 gives italic.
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
                    // The menu is anchored in this Row beside the image button. Every item closes
                    // the menu before launching its picker.
                    androidx.compose.material3.DropdownMenu(expanded = showMediaMenu, onDismissRequest = { showMediaMenu = false }) {
                        // Requests images only; the result goes to pickMulti, which uploads each
                        // one with mediaType 'image'.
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
                    // The weighted spacer pushes the hint text to the far end of the toolbar.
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
                // uploading holds the label of the item being uploaded, and null means idle.
                state.uploading?.let { Text("上传 $it …", color = c.accentInk, fontSize = 12.sp) }
            }
            // 编辑时先等原帖加载完
            if (state.loading) {
                // The spinner is drawn above the form, and the form stays visible and editable
                // while loading.
                Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            }
            // 发帖类型：技术分享 / 求助提问
            Row(Modifier.padding(horizontal = 16.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The share chip uses a fixed teal color, while the help chip uses the theme's
                // help color. Both call setKind, and 'help' also reveals the AI answer switch
                // below.
                KindChip("技术分享", Icons.Outlined.Lightbulb, state.kind == "share", androidx.compose.ui.graphics.Color(0xFF0E7490)) { vm.setKind("share") }
                KindChip("求助提问", Icons.Outlined.HelpOutline, state.kind == "help", c.help) { vm.setKind("help") }
            }
            // 标题
            OutlinedTextField(
                value = state.title, onValueChange = vm::setTitle,
                label = { Text("标题") }, singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            )
            // 相似帖提示：点一条进详情
            if (state.similar.isNotEmpty()) {
                // Shown only when state.similar is non-empty. Each entry is squeezed into one line
                // holding the title, the reply count and an optional solved marker.
                Column(Modifier.padding(horizontal = 16.dp).fillMaxWidth().surface(c.helpSoft, radius = 10.dp)
                    .padding(horizontal = 12.dp, vertical = 8.dp)) {
                    Text("可能已经有人讨论过：", color = c.help, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
                    // solved is compared with true, so null and false both leave the marker out.
                    // Example: title 'A', 3 replies, solved gives '· A（3 回复，已解决）'. Tapping opens
                    // that post.
                    state.similar.forEach { r ->
                        Text("· ${r.title}（${r.replies} 回复" + (if (r.solved == true) "，已解决" else "") + "）",
                            color = c.ink, fontSize = 13.sp, maxLines = 1,
                            modifier = Modifier.fillMaxWidth().clickable { nav.post(r.id) }.padding(vertical = 3.dp))
                    }
                }
            }
            // 摘要
            OutlinedTextField(
                value = state.summary, onValueChange = vm::setSummary,
                label = { Text("摘要（选填，列表展示）") }, singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 8.dp),
            )
            // 分类 chips（locked 时不给切换）
            if (!meta?.categories.isNullOrEmpty() && !state.locked) {
                // meta is nullable, and isNullOrEmpty covers both no meta yet and an empty list. A
                // locked post hides the row entirely rather than disabling it.
                Row(Modifier.fillMaxWidth()
                    .horizontalScroll(androidx.compose.foundation.rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // A badge is selected when its id equals state.catId, and tapping it calls
                    // setCat with that id.
                    meta?.categories?.forEach { SkinBadge(it.name, state.catId == it.id, onClick = { vm.setCat(it.id) }) }
                }
            }
            // 标签 chips + 自动补全
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // Every current tag shows as a selected badge, and tapping it calls removeTag.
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
                            // Enter adds the untrimmed input and clears the box, and returning
                            // true consumes the key. Blank input returns false, so the event
                            // passes on.
                            if (it.key == Key.Enter && tagInput.isNotBlank()) { vm.addTag(tagInput); tagInput = ""; true } else false
                        },
                )
                // 自动补全下拉
                val sugs = tagSugs
                // Shown under the field only while suggestions exist. Picking one adds its name
                // and clears the input, which in turn empties tagSugs through the effect above.
                if (sugs.isNotEmpty()) {
                    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)
                        .surface(c.card, radius = 12.dp)
                        .verticalScroll(rememberScrollState())) {
                        // Each suggestion is prefixed with '#' for display, but only the bare name
                        // is passed to addTag.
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
                // The field takes the whole TextFieldValue, so selection changes from typing are
                // stored and later used by the toolbar and by uploads.
                OutlinedTextField(
                    value = body, onValueChange = { body = it },
                    label = { Text("正文（Markdown：**粗体** # 标题 - 列表 讨论代码支持图片）") },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 320.dp),
                )
            }
            // 预览 + AI 推荐分类和标签
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                // previewBody sends the current body text to vm.preview. The result appears in the
                // dialog further down once state.preview or previewLoading is set.
                androidx.compose.material3.OutlinedButton(onClick = { previewBody(vm, bodyState) },
                    content = ComposableSingletons.BbsComposeScreenKt.previewButtonContent)
                Spacer(Modifier.weight(1f))
                // Disabled while aiBusy, when the icon is swapped for a small spinner.
                // requestAiSuggest sends only the body text.
                TextButton(onClick = { requestAiSuggest(vm, bodyState) }, enabled = !state.aiBusy) {
                    if (state.aiBusy) CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp)
                    else Icon(Icons.Outlined.AutoAwesome, null, Modifier.size(16.dp))
                    Spacer(Modifier.width(4.dp))
                    Text("AI 推荐分类和标签", fontSize = 13.sp)
                }
            }
            // 求助帖：发布后让 AI 先给出参考回答
            if (state.kind == "help") {
                // Shown only for help posts. The switch shows state.aiAnswer, and changes go to
                // setAiAnswer.
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("发布后让 AI 先给出参考回答", color = c.ink, fontSize = 14.sp)
                        Text("AI 回答会标注「仅供参考」，不影响其他人回答", color = c.ink3, fontSize = 12.sp)
                    }
                    androidx.compose.material3.Switch(checked = state.aiAnswer, onCheckedChange = vm::setAiAnswer)
                }
            }
            Spacer(Modifier.height(16.dp))
        }
    }

    // 预览弹窗（全屏，含关闭钮）
    if (state.preview != null || state.previewLoading) {
        // usePlatformDefaultWidth = false lets the dialog fill the screen. Dismissing it by back
        // or by an outside tap calls closePreview.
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
                            // If the skin has no close icon, the platform close drawable is used
                            // instead.
                            androidx.compose.foundation.Image(skinIcon(SkinIcon.Close, c.ink)
                                ?: androidx.compose.ui.res.painterResource(android.R.drawable.ic_menu_close_clear_cancel),
                                null, Modifier.size(24.dp))
                        }
                    }
                    Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
                        // previewLoading is checked first, so a stale preview stays hidden while a
                        // new one loads.
                        when {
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
        // The buttons depend on originallyPublished. A new post or a draft gets save draft,
        // discard and keep editing, while a published post gets discard changes and keep editing.
        androidx.compose.material3.AlertDialog(
            onDismissRequest = { exitDialog = false },
            confirmButton = {
                if (!originallyPublished) {
                    // Saves the draft and leaves at once, without waiting for the save to finish.
                    TextButton(onClick = { vm.saveDraft(body.text); exitDialog = false; nav.back() }) {
                        Text("存草稿", fontWeight = FontWeight.SemiBold)
                    }
                } else {
                    // For a published post, confirming only closes the screen, and nothing is sent
                    // to the view model.
                    TextButton(onClick = { exitDialog = false; nav.back() }) {
                        Text("放弃修改", fontWeight = FontWeight.SemiBold)
                    }
                }
            },
            dismissButton = {
                Row {
                    if (!originallyPublished) {
                        // Discard only leaves the screen, and the unsaved body is dropped with it.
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
    // Label and url are joined before testing, so the check looks at the end of the url unless the
    // url is empty. Example: label '图片' and url 'x/a.PNG' give '图片x/a.png', which ends with 'png'.
    val s = (label + url).lowercase()
    // Extensions are matched without a leading dot, so any string ending in these letters counts.
    return listOf("jpg", "jpeg", "png", "gif", "webp", "svg", "bmp", "tiff").any { s.endsWith(it) }
}

/** 把媒体折成 Markdown 插入：图片 → ![name](url)，其他 → [name](url)。 */
private fun markdownMedia(label: String, url: String, mediaType: String): String {
    // mediaType 'image' forces image syntax even when the extension test fails. Example: label
    // 'cat' and url 'u' give '[cat](u)', or '![cat](u)' when mediaType is 'image'.
    val isImg = mediaType == "image" || guessIsImage(label, url)
    return if (isImg) "![$label]($url)" else "[$label]($url)"
}

/** 在当前选区处写入 span.before + span.insert + span.after（生成新的 TextFieldValue，把光标挪到 insert 尾部）。 */
private fun TextFieldValue.applySpan(span: md.MdSpan): TextFieldValue {
    val old = text
    val s = selection.start.coerceIn(0, old.length)
    val e = selection.end.coerceIn(0, old.length)
    // The selection may run backwards, so start and end are clamped and then ordered.
    val (lo, hi) = if (s <= e) s to e else e to s
    val inserted = span.insert
    // The text between lo and hi is dropped here, because span.insert already carries the selected
    // text or its placeholder.
    val newText = old.substring(0, lo) + span.before + inserted + span.after + old.substring(hi)
    // The cursor lands after before plus insert, which is just inside the closing mark. Example:
    // 'ab' fully selected with bold gives '**ab**' with the cursor at 4, between 'b' and the
    // closing '**'.
    val newCursor = lo + (span.before + inserted).length
    return TextFieldValue(newText, androidx.compose.ui.text.TextRange(newCursor))
}

/**
 * An editor layout driven by Params and an explicit BbsNav. It renders a top row with back and
 * submit buttons, and the view model defaults to viewModel().
 */
@Composable
private fun BbsComposeEditor(
    p: Params,
    nav: BbsNav,
    vm: BbsComposeViewModel = viewModel(),
) {
    val ui by vm.state.collectAsState()
    val scope = rememberCoroutineScope()

    // Body, title, tags and flags use plain remember, so they are lost on configuration change.
    // savedBody is the last text known to be saved and starts empty.
    val bodyState = remember { mutableStateOf(TextFieldValue("")) }
    var body by bodyState
    var essayMode by remember { mutableStateOf(false) }
    var showLinkDialog by remember { mutableStateOf(false) }
    var showExitConfirm by remember { mutableStateOf(false) }
    var title by remember { mutableStateOf("") }
    var tags by remember { mutableStateOf(emptyList<BTag>()) }
    var savedBody by remember { mutableStateOf("") }

    val editing = p is Params.Edit
    // dirty compares only the body, so any non-empty body counts as unsaved until a save callback
    // updates savedBody.
    val dirty = body.text != savedBody

    // ---- 文本编辑工具 ----

    fun uploadAndInsert(uri: Uri, label: String, accept: String) {
        scope.launch {
            val inserted = vm.upload(uri, label, accept)
            if (inserted != null) {
                // block places the uploaded string on its own paragraph, set apart by blank lines.
                block(bodyState, inserted)
            }
        }
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(horizontal = 4.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Back leaves at once when the body matches savedBody; otherwise it sets showExitConfirm.
        IconButton(onClick = { if (dirty) showExitConfirm = true else nav.back() }) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回")
        }
        Row(
            modifier = Modifier
                .weight(1f)
                .horizontalScroll(rememberScrollState()),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The onClick lambda is chosen by the editing flag on each composition.
            Button(
                onClick = if (editing) {
                    {
                        val text = body.text
                        // The text is captured before the call, so savedBody gets the exact text
                        // that was sent, not whatever the body holds when the callback runs.
                        vm.submit(text, true) { savedBody = text }
                    }
                } else {
                    { vm.submit(body.text, false) }
                },
            ) {
                // While saving, the button's label is replaced by a spinner tinted for the primary
                // color.
                if (ui.saving) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        color = MaterialTheme.colorScheme.onPrimary,
                        strokeWidth = 2.dp,
                    )
                } else {
                    Text(if (editing) "保存" else "发布")
                }
            }
        }
    }
}

// Wraps the selection (or the placeholder when nothing is selected) in prefix/suffix.
internal fun insert(state: MutableState<TextFieldValue>, prefix: String, suffix: String = "", placeholder: String = "") {
    // Shared by the toolbar buttons and by block. Example: 'hello' with 'ell' selected and prefix
    // and suffix '**' gives 'h**ell**o', with 'ell' still selected at 3..6.
    var body by state
    val text = body.text
    val start = body.selection.min.coerceIn(0, text.length)
    val end = body.selection.max.coerceIn(0, text.length)
    // With no selection, the placeholder is inserted and then selected, so typing replaces it.
    // With no selection and an empty placeholder, the cursor goes right after prefix, before
    // suffix.
    val selected = text.substring(start, end).ifEmpty { placeholder }
    val newText = text.substring(0, start) + prefix + selected + suffix + text.substring(end)
    body = TextFieldValue(
        newText,
        if (selected.isEmpty()) TextRange(start + prefix.length)
        else TextRange(prefix.length + start, start + prefix.length + selected.length),
    )
}

// Inserts the prefix at the start of the line holding the cursor.
internal fun linePrefix(state: MutableState<TextFieldValue>, prefix: String) {
    // Example: text 'a\nbc' with the cursor at 3 and prefix '- '. lineStart is 2, the text becomes
    // 'a\n- bc', and the cursor moves to 5.
    var body by state
    val text = body.text
    val pos = body.selection.min.coerceIn(0, text.length)
    // Searching from pos - 1 keeps a cursor that sits right after a newline on its own line. At
    // pos 0 the search finds nothing, so lineStart is 0.
    val lineStart = text.lastIndexOf('\n', pos - 1) + 1
    val newText = text.substring(0, lineStart) + prefix + text.substring(lineStart)
    // Both selection ends shift by the prefix length, so a backwards selection stays backwards.
    body = TextFieldValue(
        newText,
        TextRange(body.selection.start + prefix.length, body.selection.end + prefix.length),
    )
}

// Inserts the text as its own paragraph, separated from the preceding text by a blank line.
internal fun block(state: MutableState<TextFieldValue>, content: String) {
    val body by state
    val text = body.text
    val pos = body.selection.min.coerceIn(0, text.length)
    // lead adds nothing at the very start or after '\n\n', one '\n' after a single newline, and
    // two newlines otherwise. Example: 'abc' with the cursor at 3 and content 'X' inserts
    // '\n\nX\n\n', leaving the cursor at 8.
    val lead = when {
        pos == 0 -> ""
        text.substring(0, pos).endsWith("\n\n") -> ""
        text.substring(0, pos).endsWith("\n") -> "\n"
        else -> "\n\n"
    }
    // Everything goes in as insert's prefix with no placeholder, so any selection is kept after
    // the block and stays selected. With no selection, the cursor ends after the trailing blank
    // line.
    insert(state, lead + content + "\n\n")
}

/** 写作页参数：新帖（带类型）或编辑已有帖。 */
sealed interface Params {
    /**
     * New defaults to kind 'share', and Edit carries only the post id.
     */
    data class New(val kind: String = "share") : Params
    data class Edit(val id: Int) : Params
}

// Editor toolbar: upload indicator, attachment buttons, markup buttons and the emoji picker.
@Composable
private fun BbsEditorToolbar(
    colors: BbsColors,
    contentValue: MutableState<TextFieldValue>,
    composeState: State<BbsComposeState>,
    pickImage: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    pickVideo: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    pickFile: ManagedActivityResultLauncher<String, Uri?>,
    showEmoji: MutableState<Boolean>,
) {
    // navigationBarsPadding and imePadding keep the toolbar above the system navigation bar and
    // the on-screen keyboard.
    Column(
        modifier = Modifier
            .navigationBarsPadding()
            .imePadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        HorizontalDivider(color = colors.line)
        // The upload row appears only while uploading is non-null, showing that label beside a
        // spinner.
        composeState.value.uploading?.let { up ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(colors.accentSoft)
                    .padding(horizontal = 14.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                androidx.compose.material3.CircularProgressIndicator(
                    modifier = Modifier.size(14.dp),
                    strokeWidth = 2.dp,
                )
                Spacer(Modifier.width(8.dp))
                Text("正在上传$up…", color = colors.accent, fontSize = 12.5.sp)
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The image, video and file buttons only launch the pickers. The chosen URIs are
            // handled by the callbacks of the launchers passed in.
            ToolBtn(Icons.Outlined.Image, "图片") {
                pickImage.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            }
            ToolBtn(Icons.Outlined.VideoLibrary, "视频") {
                pickVideo.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly))
            }
            ToolBtn(Icons.Outlined.AttachFile, "附件") { pickFile.launch("*/*") }
            // Each tap flips showEmoji, which shows or hides the EmojiGrid at the bottom of this
            // column.
            ToolBtn(Icons.Outlined.EmojiEmotions, "表情", showEmoji.value) {
                showEmoji.value = !showEmoji.value
            }
            VerticalDivider(modifier = Modifier
                .height(20.dp)
                .padding(horizontal = 4.dp), color = colors.line)
            // Heading, bullet, numbered, quote and checklist buttons all go through linePrefix.
            // They mark the cursor's line rather than wrapping a selection.
            ToolBtn(Icons.Outlined.Title, "标题") { linePrefix(contentValue, "## ") }
            // Bold and italic wrap the selection, or insert and select the placeholder word when
            // nothing is selected.
            ToolBtn(Icons.Outlined.FormatBold, "粗体") { insert(contentValue, "**", "**", "粗体") }
            ToolBtn(Icons.Outlined.FormatItalic, "斜体") { insert(contentValue, "*", "*", "斜体") }
            ToolBtn(Icons.Outlined.FormatListBulleted, "列表") { linePrefix(contentValue, "- ") }
            ToolBtn(Icons.Outlined.FormatListNumbered, "编号") { linePrefix(contentValue, "1. ") }
            ToolBtn(Icons.Outlined.FormatQuote, "引用") { linePrefix(contentValue, "> ") }
            ToolBtn(Icons.Outlined.Code, "代码") {
                // No selection: insert a fenced block; otherwise wrap the selection inline.
                if (contentValue.value.selection.collapsed) block(contentValue, "```\n代码\n```")
                else insert(contentValue, "`", "`")
            }
            ToolBtn(Icons.Outlined.Link, "链接") { insert(contentValue, "[", "](https://)", "链接文字") }
            ToolBtn(Icons.Outlined.TableChart, "表格") {
                // A table goes in as a block, so it always starts after a blank line unless it is
                // at the very start.
                block(contentValue, "| 列 1 | 列 2 |\n| --- | --- |\n| 内容 | 内容 |")
            }
            ToolBtn(Icons.Outlined.Checklist, "待办") { linePrefix(contentValue, "- [ ] ") }
        }
        if (showEmoji.value) {
            // Each emoji is inserted as a bare prefix with no suffix or placeholder, so any
            // selection is kept after it and stays selected.
            EmojiGrid { emoji -> insert(contentValue, emoji) }
        }
    }
}

// Category chip row, tag chip row with its input field, and the AI suggestion request.
@Composable
private fun FlowRowScope.categoryChips(meta: State<BMeta?>, c: BbsColors, model: BbsComposeViewModel, st: State<BbsComposeState>) {
    // A missing meta or category list becomes empty, and then no chips are drawn.
    val cats = metaOf(meta)?.categories.orEmpty()
    cats.forEach { cat ->
        val on = composeStateOf(st).catId == cat.id
        // A selected chip gets a tint of the category color, stronger in dark mode (alpha 0.25
        // against 0.13), plus a 1dp border in that color. An unselected chip uses the plain chip
        // background and a transparent border.
        val col = catColor(cat, c.accent)
        Row(
            Modifier
                .clip(RoundedCornerShape(10.dp))
                .background(if (on) col.copy(alpha = if (c.dark) 0.25f else 0.13f) else c.chip)
                .border(1.dp, if (on) col else Color.Transparent, RoundedCornerShape(10.dp))
                .clickable { model.setCat(cat.id) }
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.size(7.dp).clip(CircleShape).background(col))
            Spacer(Modifier.width(6.dp))
            Text(cat.name, fontSize = 13.5.sp, color = if (on) col else c.text,
                fontWeight = if (on) FontWeight.SemiBold else null)
        }
    }
}

@Composable
@OptIn(ExperimentalMaterial3Api::class)
private fun FlowRowScope.tagChips(c: BbsColors, model: BbsComposeViewModel, st: State<BbsComposeState>, tagInput: MutableState<String>) {
    // Each tag string shows as a selected InputChip with a close icon, and tapping the chip
    // removes the tag.
    composeStateOf(st).tags.forEach { t ->
        InputChip(selected = true, onClick = { model.removeTag(t) }, label = { Text("#$t") },
            trailingIcon = { Icon(Icons.Outlined.Close, null, Modifier.size(14.dp)) })
    }
    // At most five tags; the input field disappears once the limit is reached.
    if (composeStateOf(st).tags.size < 5) {
        BasicTextField(
            value = tagInputOf(tagInput),
            onValueChange = { v ->
                val next = if (v.endsWith(",") || v.endsWith("，") || v.endsWith(" ")) {
                    // A trailing comma, full-width comma or space ends a tag: the text before it
                    // is added and the box is cleared. Example: typing 'ui ' calls addTag('ui').
                    // Any other input is cut to 20 characters.
                    model.addTag(v.dropLast(1)); ""
                } else v.take(20)
                setTagInput(tagInput, next)
            },
            textStyle = TextStyle(color = c.text, fontSize = 14.sp),
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { addTagFromInput(model, tagInput, this) }),
            cursorBrush = SolidColor(c.accent),
            decorationBox = { inner ->
                Box(Modifier.height(32.dp).widthIn(min = 120.dp)
                    .clip(RoundedCornerShape(8.dp)).background(c.chip)
                    .padding(horizontal = 10.dp), contentAlignment = Alignment.CenterStart) {
                    // The hint is drawn beneath the inner field and shows only while the input is
                    // empty.
                    if (tagInputOf(tagInput).isEmpty()) Text("+ 添加标签", fontSize = 13.sp, color = c.faint)
                    inner()
                }
            },
        )
    }
}

/**
 * Only the body text is sent here; title and tags are not passed.
 */
private fun requestAiSuggest(model: BbsComposeViewModel, bodyState: MutableState<TextFieldValue>) {
    model.aiSuggest(bodyFieldValueOf(bodyState).text)
}

// Adds the typed tag when the keyboard action fires, then clears the input.
private fun addTagFromInput(model: BbsComposeViewModel, state: MutableState<String>, scope: KeyboardActionScope) {
    model.addTag(tagText(state))
    setTagText(state, "")
}

/**
 * Reads the body when clicked from the shared state, so the preview request uses what is on
 * screen.
 */
private fun previewBody(model: BbsComposeViewModel, state: MutableState<androidx.compose.ui.text.input.TextFieldValue>) {
    model.preview(state.value.text)
}

@Composable
private fun PreviewContent(
    colors: BbsColors,
    model: BbsComposeViewModel,
    state: State<BbsComposeState>
) {
    // A full-page preview layout with its own back arrow, which calls closePreview.
    Column {
        Row(
            Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 4.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = { model.closePreview() }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = colors.blue)
            }
            Text("预览", color = colors.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }
        HorizontalDivider(color = colors.line)
        // While loading, only a centered spinner shows. The title and blocks appear once loading
        // ends.
        if (composeStateOf(state).previewLoading) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        } else {
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(18.dp)) {
                // A blank title is shown as '（无标题）' so the preview never starts with an empty
                // heading.
                val title = composeStateOf(state).title.ifBlank { "（无标题）" }
                Text(title, color = colors.text, fontSize = 22.sp, fontWeight = FontWeight.Bold, lineHeight = 31.sp)
                Spacer(Modifier.height(14.dp))
                BbsBlocks(composeStateOf(state).preview)
            }
        }
    }
}

@Composable
private fun BottomAction(
    inPreview: Boolean,
    nav: BbsNav,
    model: BbsComposeViewModel,
    text: MutableState<TextFieldValue>,
    previewOpen: MutableState<Boolean>
) {
    // Both branches clear previewOpen first. In preview the button only navigates back; otherwise
    // it submits the body with true and navigates back from the submit callback.
    if (inPreview) {
        TextButton(onClick = { setPreviewOpen(previewOpen, false); nav.back() }) { Text("返回编辑", maxLines = 1) }
    } else {
        TextButton(onClick = {
            setPreviewOpen(previewOpen, false)
            model.submit(bodyFieldValueOf(text).text, true) { nav.back() }
        }) { Text("发布") }
    }
}

/** Markdown 编辑小工具：选区包裹与块预览。 */
object md {
    /** 写进选区处的三段：前缀 + 正文 + 后缀。 */
    data class MdSpan(val before: String, val insert: String, val after: String)

    /** 0 = 粗体，1 = 斜体：用标记包住选中文字（无选区时放占位字）。 */
    fun wrapSpan(v: TextFieldValue, kind: Int): MdSpan {
        /**
         * Start and end are ordered and clamped, so a backwards or out-of-range selection still
         * yields a valid substring.
         */
        val lo = minOf(v.selection.start, v.selection.end).coerceIn(0, v.text.length)
        val hi = maxOf(v.selection.start, v.selection.end).coerceIn(0, v.text.length)
        /**
         * Any kind other than 0 is treated as italic.
         */
        val (mark, hint) = if (kind == 0) "**" to "粗体" else "*" to "斜体"
        /**
         * Example: 'abc' with 'b' selected and kind 0 gives MdSpan('**', 'b', '**'). With nothing
         * selected, it gives MdSpan('**', '粗体', '**').
         */
        return MdSpan(mark, v.text.substring(lo, hi).ifEmpty { hint }, mark)
    }

    /** 服务端渲染好的预览块。 */
    @Composable
    fun MdView(blocks: List<BBlock>) = BbsBlocks(blocks)
}
