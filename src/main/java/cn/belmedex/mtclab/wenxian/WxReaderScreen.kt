/*
 * Shows one paper as a paged PDF with drawn annotations, an AI question panel and a notes panel,
 * plus a separate note-centred screen class that switches between a note directory, note creation
 * and note detail. Every composable reads the same WxReaderViewModel state flow, and user actions
 * go back to the view model as calls such as addAnn, updateAnn, ask or saveNote. The view model
 * then publishes new state that recomposes the pages, sheets and panels. Jumps from a sheet hide
 * it first and then scroll the shared LazyListState, where list item index equals page number
 * minus one. The reading position is restored once after the document opens and saved on every
 * later page change. Tool colour, deep thinking and per-page grouping are kept in one private
 * preference file named "wenxian".
 */
package cn.belmedex.mtclab.wenxian

import android.content.Context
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
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.BorderColor
import androidx.compose.material.icons.outlined.CropFree
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material.icons.outlined.FormatUnderlined
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.PanTool
import androidx.compose.material.icons.outlined.StickyNote2
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material.icons.outlined.PictureAsPdf
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import kotlinx.coroutines.launch
import android.content.SharedPreferences
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.State
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.imePadding
import androidx.compose.material3.SheetState
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.foundation.BorderStroke
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.InputChip
import androidx.compose.material3.SuggestionChip
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.OutlinedCard
import java.time.OffsetDateTime
import java.time.ZoneId
import androidx.compose.foundation.lazy.LazyListScope
import androidx.activity.compose.BackHandler
import cn.belmedex.mtclab.ui.components.MarkdownText
import kotlinx.coroutines.delay
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

/** 阅读器：顶部标题栏、分页 PDF 正文、底部标注工具条，以及便签、标注、侧边面板、跳页与文献信息弹窗。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WxReaderScreen(pid: Int, onBack: () -> Unit, vm: WxReaderViewModel = hiltViewModel()) {
    // Runs again whenever pid changes, so the same screen instance can be pointed at another
    // paper. On first composition it starts loading the paper.
    LaunchedEffect(pid) { vm.open(pid) }
    val state by vm.state.collectAsState()
    val toast by vm.toast.collectAsState()
    val snack = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // Remembered so the preference file is looked up once per composition. The same "wenxian" file
    // also holds "deep" (AI panel) and "annGroup" (annotation list), so those keys must stay
    // distinct.
    val prefs = remember { ctx.getSharedPreferences("wenxian", Context.MODE_PRIVATE) }
    // showSnackbar suspends until the bar is dismissed, and only then is the toast cleared.
    // Clearing it lets the same message text trigger the effect again later, because the key goes
    // through null in between.
    LaunchedEffect(toast) { toast?.let { snack.showSnackbar(it); vm.toast.value = null } }

    val listState = rememberLazyListState()
    // Saveable, so zoom survives configuration changes. It is passed down as a MutableFloatState
    // so the page view can write pinch zoom back directly; the overflow menu resets it to 1.
    val scale = rememberSaveable { mutableFloatStateOf(1f) }
    // The selected drawing tool starts as READ. READ is the only tool under which the page list
    // scrolls, as the hint text in the bottom bar says.
    var tool by rememberSaveable { mutableStateOf(WxTool.READ) }
    // Seeded from the stored "color" preference with "yellow" as fallback. Every pick in the
    // swatch row writes back to the same key, so the next opening starts with the last colour
    // used.
    var color by rememberSaveable { mutableStateOf(prefs.getString("color", "yellow") ?: "yellow") }
    // Panel and annotation state are kept as MutableState objects as well as delegated vars. The
    // vars are for local reads, and the objects are handed to sendAnnToAi and appendAnnToNote,
    // which must close the sheet or switch the panel from outside this function.
    val panelState = remember { mutableStateOf<Panel?>(null) }
    var panel by panelState
    val annState = remember { mutableStateOf<WxAnn?>(null) }
    var ann by annState
    // Set only by a NOTE-tool tap on a page, as (page, box). While non-null, the new-note dialog
    // below is shown.
    var pendingHighlight by remember { mutableStateOf<Pair<Int, FloatArray>?>(null) }
    // Holds (page, first box) of the annotation to emphasise after a jump. NativePdfReader turns
    // it into an annotation id by matching the box.
    var flash by remember { mutableStateOf<Pair<Int, FloatArray>?>(null) }
    var showInfo by remember { mutableStateOf(false) }
    var showJump by remember { mutableStateOf(false) }
    // When non-null, WxAiPanel sends it as a question once and then clears it through onConsumed.
    var aiPrompt by remember { mutableStateOf<String?>(null) }

    // A file that fails to open yields null instead of throwing, and the failure is shown as an
    // error. The document is reopened only when `state.file` changes.
    val opened = remember(state.file) { state.file?.let { runCatching { WxPdfDoc(it) } } }
    // Null while no file is downloaded yet or while opening failed; the error branch below tells
    // the two apart through opened.
    val doc = opened?.getOrNull()
    // Keyed on doc, so the old document is closed when a new file replaces it and also when the
    // screen leaves composition.
    DisposableEffect(doc) { onDispose { doc?.close() } }
    // Not saveable, so a recreated screen restores the stored page again rather than staying at
    // the top.
    var restored by remember { mutableStateOf(false) }

    // 打开后恢复进度（只做一次）
    LaunchedEffect(doc) {
        // Setting restored before the suspend call keeps the restore to a single run even if doc
        // changes while scrolling.
        if (doc != null && !restored) {
            restored = true
            // last_page is 1-based and clamped to the open document. For example, a stored 120 on
            // an 80-page file becomes 80 and scrolls to item 79; a missing value gives 1 and no
            // scroll at all.
            val target = (state.paper?.last_page ?: 1).coerceIn(1, doc.count)
            if (target > 1) listState.scrollToItem(target - 1)
        }
    }
    val currentPage by remember {
        // derivedStateOf makes readers recompose only when the first visible index changes, not on
        // every scroll pixel. Adding one gives a 1-based page.
        derivedStateOf { listState.firstVisibleItemIndex + 1 }
    }
    // Keyed on restored as well, and skipped until it is true. Otherwise page 1 would be saved on
    // first composition, before the stored position had been restored.
    LaunchedEffect(currentPage, restored) { if (restored) vm.savePage(currentPage) }

    val paper = state.paper
    // False while the paper is still unknown, which hides the tool bar and makes the page view
    // read-only.
    val canAnn = paper?.canAnnotate == true

    // 滚到指定页；带选区时记下要闪烁标出的位置
    fun goPage(page: Int, rect: FloatArray? = null) {
        // Overwritten even with null, so a plain page jump clears the emphasis left by an earlier
        // annotation jump.
        flash = rect?.let { page to it }
        // Animated scroll to the 0-based item; page 5 scrolls to item 4. Callers clamp the page
        // before calling.
        scope.launch { listState.animateScrollToItem(page - 1) }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(paper?.shownTitle ?: "", maxLines = 1, overflow = TextOverflow.Ellipsis, fontSize = 16.sp)
                },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, null) } },
                actions = {
                    IconButton(onClick = { panel = Panel.AI }) { Icon(Icons.Outlined.AutoAwesome, null) }
                    IconButton(onClick = { panel = Panel.ANN }) {
                        // The badge shows the total annotation count and is left out when there
                        // are none.
                        BadgedBox(badge = { if (state.anns.isNotEmpty()) Badge { Text("${state.anns.size}") } }) {
                            Icon(Icons.Outlined.StickyNote2, null)
                        }
                    }
                    IconButton(onClick = { panel = Panel.NOTE }) { Icon(Icons.Outlined.EditNote, null) }
                    var menu by remember { mutableStateOf(false) }
                    Box {
                        IconButton(onClick = { menu = true }) { Icon(Icons.Outlined.MoreVert, null) }
                        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                            // Resetting zoom writes straight into the shared scale state that the
                            // page view reads.
                            DropdownMenuItem(text = { Text("重置缩放") }, onClick = { scale.floatValue = 1f; menu = false })
                            DropdownMenuItem(text = { Text("文献信息") }, onClick = { menu = false; showInfo = true })
                            DropdownMenuItem(text = { Text("跳转页码") }, onClick = { menu = false; showJump = true })
                        }
                    }
                },
            )
        },
        bottomBar = {
            if (canAnn && doc != null) {
                // The annotation tool bar exists only when the paper allows annotating and the PDF
                // is open, so a read-only paper shows no tools at all.
                Surface(tonalElevation = 3.dp) {
                    Column(Modifier.navigationBarsPadding().padding(horizontal = 8.dp, vertical = 6.dp)) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // One equal-width button per WxTool entry. The when below is
                            // exhaustive over the five entries, so a new tool needs an icon here.
                            for (t in WxTool.entries) {
                                val icon = when (t) {
                                    WxTool.READ -> Icons.Outlined.PanTool
                                    WxTool.HIGHLIGHT -> Icons.Outlined.BorderColor
                                    WxTool.UNDERLINE -> Icons.Outlined.FormatUnderlined
                                    WxTool.RECT -> Icons.Outlined.CropFree
                                    WxTool.NOTE -> Icons.Outlined.StickyNote2
                                }
                                // The selected tool gets the primary container background and
                                // primary tint; the others use the variant colour.
                                val on = tool == t
                                Column(
                                    Modifier.weight(1f)
                                        .clip(RoundedCornerShape(10.dp))
                                        .background(if (on) MaterialTheme.colorScheme.primaryContainer else Color.Transparent)
                                        .clickable { tool = t }
                                        .padding(vertical = 4.dp),
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                ) {
                                    Icon(
                                        icon, null, Modifier.size(20.dp),
                                        tint = if (on) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                    Text(
                                        t.label,
                                        fontSize = 11.sp,
                                        color = if (on) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                            }
                        }
                        // Colour swatches and the hint line appear only for drawing tools, because
                        // READ draws nothing.
                        if (tool != WxTool.READ) {
                            Row(
                                Modifier.fillMaxWidth().padding(top = 6.dp),
                                horizontalArrangement = Arrangement.Center,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // One circle per WX_COLORS entry. The chosen colour gets a 3 dp
                                // ring, and a tap both selects and persists it.
                                for (c in WX_COLORS) {
                                    Box(
                                        Modifier.padding(horizontal = 7.dp).size(26.dp).clip(CircleShape)
                                            .background(Color(wxColor(c)))
                                            .then(
                                                if (color == c) Modifier.border(3.dp, MaterialTheme.colorScheme.onSurface, CircleShape)
                                                else Modifier
                                            )
                                            .clickable {
                                                color = c
                                                // apply() writes the preference asynchronously, so
                                                // the UI does not wait on disk.
                                                prefs.edit().putString("color", c).apply()
                                            }
                                    )
                                }
                                Spacer(Modifier.width(10.dp))
                                Text(
                                    when (tool) {
                                        // The NOTE tool places a note by a single tap; every other
                                        // drawing tool needs a drag.
                                        WxTool.NOTE -> "点一下放便签"
                                        else -> "拖动画框 · 切回阅读才能滚动"
                                    },
                                    fontSize = 12.sp,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                    }
                }
            }
        },
        snackbarHost = { SnackbarHost(snack) },
    ) { pad ->
        Box(Modifier.padding(pad).fillMaxSize()) {
            if (doc == null) {
                // 出错时显示原因；下载中显示进度
                val err = state.error ?: opened?.exceptionOrNull()?.let { "PDF 打开失败" }
                if (err != null) Text(err, Modifier.align(Alignment.Center).padding(24.dp), color = MaterialTheme.colorScheme.error)
                else if (state.progress > 0f) WxLoading("正在下载 PDF ${(state.progress * 100).toInt()}%", showIcon = false)
                else WxLoading("正在加载文献…", showIcon = false)
            } else {
                // Tool choice, read-only state and the jump emphasis all flow into one view;
                // gestures come back through the three callbacks below.
                NativePdfReader(
                    doc = doc,
                    anns = state.anns,
                    scale = scale,
                    listState = listState,
                    tool = tool,
                    readOnly = !canAnn,
                    color = color,
                    flash = flash,
                    onPageTap = { page, rect ->
                        if (tool == WxTool.NOTE) pendingHighlight = page to rect
                    },
                    onRectSelect = { page, rect -> scope.launch { vm.addAnnotation(rect, tool.name.lowercase(), page, color, "") {} } },
                    onMarkTap = { m: NativeMark ->
                        state.anns.firstOrNull { it.id == m.annId }?.let { ann = it }
                    },
                )
                // The page counter doubles as the entry to the jump dialog.
                Text(
                    "$currentPage / ${doc.count}",
                    Modifier.align(Alignment.BottomCenter).padding(8.dp).clickable { showJump = true },
                    fontSize = 12.sp,
                )
            }
        }
    }

    // —— 新便签 ——
    pendingHighlight?.let { (page, rect) ->
        var comment by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { pendingHighlight = null },
            confirmButton = {
                TextButton(onClick = {
                    vm.addAnn("note", color, page, rect, comment)
                    pendingHighlight = null
                }) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = { pendingHighlight = null }) { Text("取消") } },
            title = { Text("第 $page 页 · 便签") },
            text = {
                OutlinedTextField(
                    value = comment, onValueChange = { comment = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("选区内容…") },
                    minLines = 3,
                )
            },
        )
    }

    // —— 标注 sheet ——
    val ed = ann
    // The sheet is open while ann is non-null.
    if (ed != null) {
        // Re-reads the annotation from current state, so colour and comment edits made through the
        // view model show at once. The opened snapshot is used if the id is no longer listed.
        val live = state.anns.firstOrNull { it.id == ed.id } ?: ed
        // Editing needs mine to be true or unknown (null counts as own). Deleting is also allowed
        // to the paper owner.
        AnnSheet(
            live,
            live.mine != false,
            live.mine != false || paper?.isOwner == true,
            { ann = null },
            { c -> vm.updateAnn(live, mapOf("comment" to c)) },
            { c -> vm.updateAnn(live, mapOf("color" to c)) },
            { vm.deleteAnn(live); ann = null },
            { sendAnnToAi(vm, live, annState, panelState) },
            { appendAnnToNote(vm, live, annState) },
        )
    }

    // —— 侧边栏 sheet ——
    panel?.let { p ->
        val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        // 面板里点页码：收起面板，滚到那一页
        val jumpTo: (Int) -> Unit = { n ->
            scope.launch { sheet.hide() }.invokeOnCompletion { panel = null }
            goPage(n)
        }
        // Dismissing by drag or outside tap also clears the panel.
        ModalBottomSheet(
            onDismissRequest = { panel = null },
            sheetState = sheet,
            dragHandle = { BottomSheetDefaults.DragHandle() },
        ) {
            when (p) {
                // aiPrompt is passed in and cleared once consumed; page links in answers use
                // jumpTo.
                Panel.AI -> WxAiPanel(vm, prefs, aiPrompt, onConsumed = { aiPrompt = null }, onJump = jumpTo)
                Panel.ANN -> WxAnnPanel(
                    anns = state.anns,
                    onJump = { a ->
                        scope.launch { sheet.hide() }.invokeOnCompletion { panel = null }
                        goPage(a.page, a.boxes().firstOrNull())
                    },
                    onOpen = { a -> ann = a },
                )
                Panel.NOTE -> WxNotePanel(vm, onJump = jumpTo)
            }
        }
    }

    // —— 文献信息 ——
    if (showInfo && paper != null) {
        AlertDialog(
            onDismissRequest = { showInfo = false },
            confirmButton = { TextButton(onClick = { showInfo = false }) { Text("确定") } },
            title = { Text("文献信息") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(paper.shownTitle, fontWeight = FontWeight.SemiBold)
                    // Authors are joined with commas; a null or empty list adds no line.
                    paper.authors?.takeIf { it.isNotEmpty() }?.let {
                        Text(it.joinToString(", "), fontSize = 13.sp)
                    }
                    // Blank parts are dropped before joining. A journal "Nature" with a blank year
                    // gives "Nature"; both blank give an empty line.
                    Text(
                        listOfNotNull(paper.journal?.ifBlank { null }, paper.year?.ifBlank { null })
                            .joinToString(" · "),
                        fontSize = 13.sp,
                    )
                    // The DOI line is left out when the DOI is null or blank.
                    paper.doi?.takeIf { it.isNotBlank() }?.let {
                        Text("DOI：$it", fontSize = 13.sp)
                    }
                    // Missing page count or size count as zero. The sharing part appears only when
                    // owner_name is set, with the role shown through roleCn.
                    Text(
                        "${paper.pages ?: 0} 页 · ${fmtSize(paper.size ?: 0L)}" +
                            (paper.owner_name?.let { " · $it 分享（${roleCn(paper.role)}）" } ?: ""),
                        fontSize = 12.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            },
        )
    }

    // —— 跳页 ——
    if (showJump && doc != null) {
        // Remembered inside the if block, so each opening starts from the current page.
        var pageText by remember { mutableStateOf(currentPage.toString()) }
        AlertDialog(
            onDismissRequest = { showJump = false },
            confirmButton = {
                TextButton(onClick = {
                    showJump = false
                    pageText.toIntOrNull()?.let { goPage(it.coerceIn(1, doc.count)) }
                }) { Text("跳转") }
            },
            dismissButton = { TextButton(onClick = { showJump = false }) { Text("取消") } },
            title = { Text("跳到页码（1–${doc.count}）") },
            text = {
                OutlinedTextField(
                    value = pageText,
                    onValueChange = { pageText = it.filter { c -> c.isDigit() }.take(4) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
            },
        )
    }
}

// Small state readers and writers, the page-scroll launcher, and the dropdown menu items
// with their click handlers.
private fun fontSizeOf(s: MutableFloatState) = s.floatValue
private fun toolOf(s: MutableState<WxTool>) = s.value
private fun colorOf(s: MutableState<String>) = s.value
private fun panelOf(s: MutableState<Panel>) = s.value
private fun annOf(s: MutableState<WxAnn?>) = s.value
private fun pageLayoutOf(s: MutableState<Pair<Int, FloatArray>>) = s.value
private fun flashOf(s: MutableState<Int?>) = s.value
private fun styleMenuShown(s: MutableState<Boolean>) = s.value
private fun setStyleMenuShown(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun toolMenuShown(s: MutableState<Boolean>) = s.value
private fun setToolMenuShown(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun pageIndexOf(s: MutableState<Int?>) = s.value
private fun settingsShown(s: MutableState<Boolean>) = s.value
private fun setSettingsShown(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun menuShown(s: MutableState<Boolean>) = s.value
private fun setMenuShown(s: MutableState<Boolean>, v: Boolean) { s.value = v }

// Scrolls to page p (1-based); if an annotation id is given, flashes it for 1.4 s.
fun goPage(scope: CoroutineScope, listState: LazyListState, flash: MutableState<Int?>, p: Int, id: Int? = null) {
    scope.launch {
        // Clamped at zero, so page 0 or a negative page scrolls to the first item instead of
        // failing.
        listState.animateScrollToItem((p - 1).coerceAtLeast(0))
        // The emphasis is set only after the scroll finishes and cleared 1.4 s later, in the same
        // coroutine, so cancelling the scope also skips the clear.
        if (id != null) {
            setFlash(flash, id)
            kotlinx.coroutines.delay(1400)
            setFlash(flash, null)
        }
    }
}

@Composable
private fun ColumnScope.WxReaderScreenMenu(
    fontSize: MutableFloatState,
    menuShown: MutableState<Boolean>,
    styleMenuShown: MutableState<Boolean>,
    toolMenuShown: MutableState<Boolean>
) {
    // Each item closes the overflow menu before opening its own menu, so two menus are never shown
    // together.
    DropdownMenuItem(
        text = { Text("批注样式") },
        onClick = { setMenuShown(menuShown, false); setStyleMenuShown(styleMenuShown, true) }
    )
    DropdownMenuItem(
        text = { Text("批注工具") },
        onClick = { setMenuShown(menuShown, false); setToolMenuShown(toolMenuShown, true) }
    )
    // Resets the zoom state to 1, like the reset item in the reader's top bar.
    DropdownMenuItem(
        text = { Text("字号 重置") },
        onClick = { setMenuShown(menuShown, false); setFontSize(fontSize, 1f) }
    )
}

/**
 * Thin wrapper that writes the chosen tool into its state.
 */
private fun selectTool(v: WxTool, selected: MutableState<WxTool>) = setTool(selected, v)

private fun selectColor(v: String, prefs: SharedPreferences, colorState: MutableState<String>) {
    // Writes the state first and then persists under "color", the key the reader reads when it
    // starts.
    setColor(colorState, v)
    prefs.edit().putString("color", v).apply()
}

// Lays out the reader content: the error and loading states, the page view with its annotation
// callbacks and the page counter; the helpers below save or delete annotations.

@androidx.compose.runtime.Composable
private fun WxReaderContent(
    doc: WxPdfDoc?, annotating: Boolean, listState: androidx.compose.foundation.lazy.LazyListState,
    zoom: MutableFloatState, toolState: MutableState<WxTool>, model: WxReaderViewModel,
    colorState: MutableState<String>, readerState: State<WxReaderState>,
    pendingAnn: MutableState<WxAnn?>, noteTarget: MutableState<Pair<Int, FloatArray>?>,
    pageState: MutableState<Int?>, panelVisible: MutableState<Boolean>,
    pageNumber: State<Int>, pad: PaddingValues
) {
    // Error, loading and page view are checked in that order; each early return@Box keeps the
    // later branches out.
    Box(Modifier.padding(pad).fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // An error is shown only while no document is open; an open document hides later errors.
        if (readerStateOf(readerState).error != null && doc == null) {
            Text(
                readerStateOf(readerState).error.orEmpty(),
                modifier = Modifier.align(Alignment.Center).padding(24.dp),
                color = MaterialTheme.colorScheme.error
            )
            return@Box
        }
        if (doc == null) {
            // Spinner with a percentage once download progress is reported, otherwise the opening
            // text.
            Column(Modifier.align(Alignment.Center), verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator()
                Spacer(Modifier.height(10.dp))
                Text(if (readerStateOf(readerState).progress > 0f)
                    "正在下载 PDF ${(readerStateOf(readerState).progress * 100).toInt()}%" else "正在打开",
                    fontSize = 13.sp)
            }
            return@Box
        }
        // A non-annotating paper forces READ, so gestures fall through to scrolling.
        WxPdfPages(doc, readerStateOf(readerState).anns,
            if (annotating) selectedTool(toolState) else WxTool.READ,
            listState, zoomOf(zoom), { setZoom(zoom, it) }, { setPendingAnn(pendingAnn, it) },
            { i, r ->
                when (selectedTool(toolState)) {
                    WxTool.HIGHLIGHT -> model.addAnn("highlight", selectedColor(colorState), i, r)
                    WxTool.UNDERLINE -> model.addAnn("underline", selectedColor(colorState), i, r)
                    // For RECT the created annotation is also put into pendingAnn through the
                    // completion callback.
                    WxTool.RECT -> model.addAnn("rect", selectedColor(colorState), i, r) {
                        setPendingAnn(pendingAnn, it)
                    }
                    // NOTE does not save yet; it stores the target so a dialog can collect the
                    // note text.
                    WxTool.NOTE -> setNoteTarget(noteTarget, i to r)
                    else -> Unit
                }
            }, pageIndex(pageState))

        // 页码小气泡
        Surface(
            Modifier.align(Alignment.BottomEnd).padding(12.dp).clickable {
                // Tapping the page bubble opens the side panel.
                setPanelVisible(panelVisible, true)
            },
            shape = RoundedCornerShape(50),
            color = MaterialTheme.colorScheme.inverseSurface.copy(alpha = 0.78f)
        ) {
            // currentPage is 1-based, so the bubble reads like 3 / 20.
            Text("${currentPage(pageNumber)} / ${doc.count}",
                Modifier.padding(horizontal = 12.dp, vertical = 5.dp),
                color = MaterialTheme.colorScheme.inverseOnSurface, fontSize = 12.sp)
        }
    }
}

private fun stringValue(state: MutableState<String>): String = state.value

private fun saveNoteAnn(
    model: WxReaderViewModel,
    i: Int,
    fs: FloatArray,
    state: MutableState<Pair<Int, FloatArray>?>,
    colorState: MutableState<String>,
    noteState: MutableState<String>
) {
    // The target is cleared first so the note dialog closes, then the note is saved with the
    // current colour and text.
    setNoteTarget(state, null)
    model.addAnn("note", selectedColor(colorState), i, fs, stringValue(noteState))
}

private fun deleteAnnAndClear(model: WxReaderViewModel, ann: WxAnn, state: MutableState<WxAnn?>) {
    // Clears the open annotation before deleting, so nothing keeps showing the removed item.
    setPendingAnn(state, null)
    model.deleteAnn(ann)
}

// Bottom sheet content: a tab row for the panels and the selected panel below it.
@Composable
private fun ColumnScope.modalSheetContent(
    panel: Panel,
    scope: CoroutineScope,
    sheetState: SheetState,
    listState: LazyListState,
    model: WxReaderViewModel,
    prefs: SharedPreferences?,
    panelState: MutableState<Panel>,
    readerState: State<WxReaderState>,
    targetState: MutableState<Int?>,
    annState: MutableState<WxAnn?>,
    pageState: MutableState<Int?>
) {
    // Selecting a tab only replaces the panel value; the sheet stays open.
    fun selectPanel(next: Panel) {
        panelState.value = next
    }

    // Runs in one coroutine. After the sheet finishes hiding, the panel becomes AI, the list jumps
    // without animation to item index page, and targetState gets the anchor id.
    fun jumpToPage(page: Int, anchorId: Int?) {
        scope.launch {
            sheetState.hide()
            panelState.value = Panel.AI
            listState.scrollToItem(page)
            targetState.value = anchorId
        }
    }

    // The sheet body takes 92% of the height and pads for the keyboard, so the AI and note inputs
    // stay visible.
    Column(
        modifier = Modifier
            .fillMaxHeight(0.92f)
            .imePadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The tab index comes from the enum ordinal while tabs iterate Panel.entries, so tab order
        // always matches enum order.
        TabRow(selectedTabIndex = panel.ordinal) {
            Panel.entries.forEach { item ->
                Tab(
                    selected = panel == item,
                    onClick = { selectPanel(item) },
                    text = {
                        Text(
                            item.label +
                                if (item == Panel.ANN && readerState.value.anns.isNotEmpty()) " ${readerState.value.anns.size}" else ""
                        )
                    }
                )
            }
        }

        when (panel) {
            Panel.AI -> AiPanel(
                model,
                readerState.value,
                { page -> jumpToPage(page, null) }
            )
            // prefs must be non-null whenever this tab is shown; a null value throws at this
            // dereference.
            Panel.ANN -> AnnListPanel(
                readerState.value.anns,
                prefs!!,
                { ann -> jumpToPage(ann.page, ann.id) },
                { page -> jumpToPage(page, null) },
                { ann -> annState.value = ann }
            )
            Panel.NOTE -> NotesPanel(
                model,
                readerState.value,
                pageState.value,
                { value -> pageState.value = value },
                { page -> jumpToPage(page, null) }
            )
        }
    }
}

private fun sendAnnToAi(
    model: WxReaderViewModel,
    ann: WxAnn,
    annState: MutableState<WxAnn?>,
    panelState: MutableState<Panel?>
) {
    // Closes the annotation sheet before the AI panel opens.
    annState.value = null
    // The quote is the marked text, or the comment when the text is blank or null. Both missing
    // give an empty quote, which hides the quote chip.
    model.setPending(WxPending(
        ann.text?.takeIf { it.isNotBlank() } ?: ann.comment.orEmpty(),
        ann.page
    ))
    // Setting the panel opens the bottom sheet on the AI panel, where the pending quote appears
    // above the input.
    panelState.value = Panel.AI
}

private fun appendAnnToNote(
    model: WxReaderViewModel,
    ann: WxAnn,
    annState: MutableState<WxAnn?>
) {
    annState.value = null
    // Falls back to the localised kind name when the annotation has no text, for example a
    // rectangle.
    val content = ann.text?.takeIf { it.isNotBlank() } ?: WX_KIND_CN[ann.kind].orEmpty()
    val refer = content.replace("\n", " ")
    val page = ann.page
    // A non-blank comment is added as a separate paragraph after the quote.
    val comment = ann.comment?.takeIf { it.isNotBlank() }?.let { "\n\n$it" } ?: ""
    // For text "a\nb" on page 3 with comment "c", this appends "> a b 【p.3】\n\nc". NoteDetail
    // later turns the 【p.3】 marker into a page link.
    model.appendToNote("> $refer 【p.$page】$comment", "学习笔记")
}

/*
 * The annotation sheet: its editable comment text, its confirm-delete dialog and the
 * dismiss handling that saves an edited comment before closing.
 */
@Composable
private fun AnnSheet(ann: WxAnn, canEdit: Boolean, canDelete: Boolean, onDismiss: () -> Unit, onSave: (String) -> Unit, onColor: (String) -> Unit, onDelete: () -> Unit, onAsk: () -> Unit, onNote: () -> Unit) {
    // Keyed on the annotation id, so opening another annotation resets the draft to that
    // annotation's comment.
    val text = remember(ann.id) { mutableStateOf(ann.comment ?: "") }
    val showDialog = remember { mutableStateOf(false) }
    // 编辑态：点「编辑」后才显示批注输入框和颜色
    val editing = remember(ann.id) { mutableStateOf(false) }
    val clipboard = LocalClipboardManager.current
    // Dismissing by drag or outside tap saves a changed draft first when editing is allowed. An
    // unchanged or empty-to-empty draft is not sent.
    ModalBottomSheet(onDismissRequest = { if (canEdit && text.value != (ann.comment ?: "")) onSave(text.value); onDismiss() }) {
        // Copy puts the marked text on the clipboard, or the comment when the text is blank.
        annSheetContent(ann, editing.value, text, onSave, onDismiss, onColor,
            { clipboard.setText(AnnotatedString(ann.text?.takeIf { it.isNotBlank() } ?: ann.comment.orEmpty())) },
            { showDialog.value = true }, canEdit, editing, canDelete, onAsk, onNote)
    }
    // Delete asks first; confirming closes the dialog and then calls onDelete, which also closes
    // the sheet.
    if (showDialog.value) AlertDialog(onDismissRequest = { showDialog.value = false }, confirmButton = { TextButton(onClick = { annSheetConfirmDelete(onDelete, showDialog) }) { Text(LocalStrings.current.commonButtonOk) } }, dismissButton = { TextButton(onClick = { showDialog.value = false }) { Text(LocalStrings.current.commonButtonCancel) } }, title = { Text(LocalStrings.current.wenxianAnnDeleteTitle) })
}

// Content of the annotation bottom sheet: header, quoted text, comment
// (or comment editor), color picker and action buttons.
@Composable
private fun ColumnScope.annSheetContent(
    ann: WxAnn,
    editing: Boolean,
    draft: MutableState<String>,
    onSave: (String) -> Unit,
    onDismiss: () -> Unit,
    onRecolor: (String) -> Unit,
    onCopy: () -> Unit,
    onDelete: () -> Unit,
    canEdit: Boolean,
    isEditing: MutableState<Boolean>,
    canDelete: Boolean,
    onAsk: () -> Unit,
    onNote: () -> Unit,
) {
    Column(
        Modifier.padding(horizontal = 18.dp).padding(bottom = 24.dp).imePadding(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // 标题行
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A small dot in the annotation's colour leads the header.
            Box(Modifier.size(10.dp).clip(CircleShape).background(Color(wxColor(ann.color))))
            Spacer(Modifier.width(8.dp))
            // The author prefix appears only when an author is set.
            val who = ann.author?.let { "$it · " } ?: ""
            // An unknown kind is shown as its raw string.
            Text("$who${WX_KIND_CN[ann.kind] ?: ann.kind} · 第 ${ann.page} 页",
                fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
        // The quoted text is capped at eight lines with an ellipsis; a coloured bar on the left
        // spans its full height through IntrinsicSize.Min.
        ann.text?.takeIf { it.isNotBlank() }?.let {
            Row(Modifier.height(IntrinsicSize.Min), verticalAlignment = Alignment.Top) {
                Box(Modifier.width(3.dp).fillMaxHeight().background(Color(wxColor(ann.color))))
                Text(it, fontSize = 14.sp, maxLines = 8, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(start = 10.dp))
            }
        }
        // In edit mode the comment becomes a text field bound to the draft; otherwise a non-blank
        // comment is shown as text.
        if (editing) {
            OutlinedTextField(draft.value, { draft.value = it }, Modifier.fillMaxWidth(),
                label = { Text("批注") }, minLines = 2)
        } else {
            ann.comment?.takeIf { it.isNotBlank() }?.let { Text(it, fontSize = 14.sp) }
        }
        // Colour swatches show only in edit mode. A tap recolours at once through onRecolor, with
        // no save button needed.
        if (editing) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("颜色", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                Spacer(Modifier.width(8.dp))
                for (c in WX_COLORS) {
                    Box(Modifier.padding(horizontal = 5.dp).size(24.dp).clip(CircleShape)
                        .background(Color(wxColor(c)))
                        .then(if (ann.color == c) Modifier.border(3.dp,
                            MaterialTheme.colorScheme.onSurface, CircleShape) else Modifier)
                        .clickable { onRecolor(c) })
                }
            }
        }
        // 问 AI（带上这段引用）/ 引用到笔记
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            AssistChip(onClick = onAsk, label = ComposableSingletons.askAiText, leadingIcon = ComposableSingletons.askAiIcon)
            AssistChip(onClick = onNote, label = ComposableSingletons.referenceNoteText, leadingIcon = ComposableSingletons.referenceNoteIcon)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            AssistChip(onClick = onCopy, label = { Text("复制") },
                leadingIcon = { Icon(Icons.Default.ContentCopy, contentDescription = null) })
            // Delete is offered only when canDelete is true and opens the confirm dialog.
            if (canDelete) AssistChip(onClick = onDelete, label = { Text("删除", color = Color(0xFFB3261E)) },
                leadingIcon = { Icon(Icons.Default.Delete, contentDescription = null) })
            Spacer(Modifier.weight(1f))
            // The edit button is shown only when canEdit is true, and switches the sheet into edit
            // mode.
            if (canEdit) {
                TextButton(onClick = { isEditing.value = true }) { Text("编辑") }
            }
        }
        if (editing) {
            Button(onClick = { onSave(draft.value); onDismiss() }, Modifier.fillMaxWidth(),
                enabled = draft.value != (ann.comment ?: "")) { Text("保存批注") }
        }
    }
}

@Composable
private fun AiPanel(model: WxReaderViewModel, state: WxReaderState, onJump: (Int) -> Unit) {
    // Loads the chat history each time the AI panel enters composition.
    LaunchedEffect(Unit) { model.loadChat() }
    val draft = rememberSaveable { mutableStateOf("") }
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences("wenxian", 0) }
    // The deep-thinking choice starts from the stored "deep" preference.
    val deepThinking = remember { mutableStateOf(prefs.getBoolean("deep", false)) }
    val listState = rememberLazyListState()
    // Keyed on the last message length as well, so the list keeps following a message whose
    // content grows in place.
    val lastLen = state.msgs.lastOrNull()?.content?.length
    LaunchedEffect(state.msgs.size, lastLen) {
        // Jumps to the last message with a very large offset, which the list clamps to the end of
        // the content, so the bottom of a growing answer stays in view.
        if (state.msgs.isNotEmpty()) listState.scrollToItem(state.msgs.size - 1, Int.MAX_VALUE / 2)
    }
    val base = LocalUriHandler.current
    val handler = remember(base) {
        object : UriHandler {
            override fun openUri(uri: String) {
                // Links like "wxpage:12" jump to page 12; a non-numeric page is dropped. Any other
                // link goes to the surrounding handler.
                if (uri.startsWith("wxpage:")) uri.removePrefix("wxpage:").toIntOrNull()?.let(onJump)
                else base.openUri(uri)
            }
        }
    }
    Column(Modifier.fillMaxSize()) {
        Box(Modifier.weight(1f)) {
            when {
                // Order matters: a spinner until the history has loaded, quick prompts when it is
                // empty, the message list otherwise.
                !state.chatLoaded -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                state.msgs.isEmpty() -> Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text(
                        "AI 会读完整篇论文再回答，答案里的页码可以点击跳转。",
                        color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp
                    )
                    // Quick prompts are laid out two per row with equal widths; each chip asks its
                    // question with the current deep setting.
                    WX_QUICK.chunked(2).forEach { row ->
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            row.forEach { (label, q) ->
                                SuggestionChip(
                                    onClick = { model.ask(q, deepThinking.value) }, label = { Text(label) },
                                    modifier = Modifier.weight(1f)
                                )
                            }
                        }
                    }
                }
                else -> CompositionLocalProvider(LocalUriHandler provides handler) {
                    // The message list sees the wrapped handler, so page links in answers scroll
                    // the reader.
                    aiPanelProvidedContent(listState, state, model)
                }
            }
        }
        Surface(tonalElevation = 2.dp) {
            Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp).navigationBarsPadding()) {
                // A pending quote shows as a chip such as 「text」 p.3. Tapping it replaces the
                // pending value with an empty one, which removes it.
                if (state.pending.quote.isNotEmpty()) {
                    InputChip(
                        selected = false, onClick = { model.setPending(WxPending()) },
                        label = {
                            Text(
                                "「${state.pending.quote}」${state.pending.page?.let { " p.$it" } ?: ""}",
                                maxLines = 1, overflow = TextOverflow.Ellipsis
                            )
                        },
                        trailingIcon = { Icon(Icons.Filled.Close, null, Modifier.size(16.dp)) }
                    )
                }
                Surface(
                    shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surface,
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
                ) {
                    // The input, the chips and the send button share the draft and deep states
                    // with this panel.
                    AiPanelContent(state, model, draft, deepThinking, prefs)
                }
            }
        }
    }
}

// Question input, deep-thinking chip and send or stop button of the AI panel.
@Composable
private fun AiPanelContent(
    readerState: WxReaderState,
    model: WxReaderViewModel,
    questionState: MutableState<String>,
    deepState: MutableState<Boolean>,
    sharedPreferences: SharedPreferences
) {
    val remainingCount = readerState.left
    // Zero or fewer remaining questions for the day shows the limit notice next to the chips.
    val isRateLimited = remainingCount <= 0
    val hasMessages = readerState.msgs.isNotEmpty()

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Input field
        TextField(
            value = aiPanelLambda2(questionState),
            onValueChange = { newValue -> aiPanelLambda3(questionState, newValue) },
            modifier = Modifier.fillMaxWidth(),
            placeholder = {
                Text(text = "提问…")
            },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Default),
            singleLine = false,
            maxLines = 6,
            minLines = 1,
            colors = TextFieldDefaults.colors(
                focusedContainerColor = Color.Transparent,
                unfocusedContainerColor = Color.Transparent,
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent
            )
        )

        Row(
            modifier = Modifier.padding(start = 8.dp, end = 6.dp, bottom = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            val isDeepThinking = aiPanelLambda6(deepState)
            // Flips the state and then stores the new value under "deep", the key WxAiPanel also
            // reads when it sends a prompt.
            FilterChip(
                selected = isDeepThinking,
                onClick = {
                    aiPanelLambda7(deepState, !aiPanelLambda6(deepState))
                    sharedPreferences.edit().putBoolean("deep", aiPanelLambda6(deepState)).apply()
                },
                label = { Text(text = "深度思考") },
                leadingIcon = {
                    Icon(
                        imageVector = Icons.Default.Psychology,
                        contentDescription = "深度思考"
                    )
                }
            )

            Spacer(modifier = Modifier.weight(1f))

            // Rate-limit warning text
            if (isRateLimited) {
                Text(
                    text = "今天的提问次数已用完，明天再来",
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(end = 8.dp)
                )
            }

            // Clear button (shown when has messages and not busy)
            if (hasMessages && !readerState.busy) {
                // Clearing is offered only when there are messages and no answer is being
                // generated.
                IconButton(onClick = { model.clearChat() }) {
                    Icon(
                        imageVector = Icons.Default.DeleteSweep,
                        contentDescription = "清空",
                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }

            // Send / Stop button

            val onSendOrStop = {
                if (readerState.busy) {
                    // While an answer is streaming, the same button stops it.
                    model.stop()
                } else {
                    // Otherwise sends the draft with the current deep setting and empties the
                    // field right after the call.
                    model.ask(aiPanelLambda2(questionState), aiPanelLambda6(deepState))
                    aiPanelLambda3(questionState, "")
                }
            }

            // The button turns to the error colour while busy, so stopping stands out from
            // sending.
            val buttonColors = if (readerState.busy) {
                IconButtonDefaults.filledIconButtonColors(
                    containerColor = MaterialTheme.colorScheme.error
                )
            } else {
                IconButtonDefaults.filledIconButtonColors()
            }

            FilledIconButton(
                onClick = onSendOrStop,
                colors = buttonColors
            ) {
                Icon(
                    imageVector = if (readerState.busy) {
                        Icons.Default.Stop
                    } else {
                        Icons.AutoMirrored.Filled.Send
                    },
                    contentDescription = if (readerState.busy) "停止" else "发送"
                )
            }
        }
    }
}

// Change handler for the annotation search text.
private fun annSearchTextChange(state: MutableState<String>): (String) -> Unit =
    { text -> setAnnSearchText(state, text) }

@Composable
private fun FlowRowScope.annFilterRow(
    selectedColor: String, colorState: MutableState<String>,
    prefs: SharedPreferences, groupColors: Map<String, Int>, annGroup: MutableState<Boolean>,
) {
    // "全部" is selected when the colour filter is empty, and tapping it clears the filter.
    FilterChip(
        selected = selectedColor.isEmpty(),
        onClick = { setAnnSelectedColor(colorState, "") },
        label = { Text("全部", fontSize = 12.sp) }
    )

    // Only colours that occur in the annotations get a chip, in WX_COLORS order, each labelled
    // with its count.
    val existingColors = WX_COLORS.filter { it in groupColors }
    for (color in existingColors) {
        FilterChip(
            selected = selectedColor == color,
            onClick = { setAnnSelectedColor(colorState, if (selectedColor == color) "" else color) },
            label = { Text("${WX_COLOR_CN[color]} ${groupColors[color]}") },
            leadingIcon = {
                Box(Modifier.size(12.dp).clip(CircleShape).background(Color(wxColor(color))))
            }
        )
    }

    // Flips per-page grouping and stores it under "annGroup", which AnnListPanel reads when it
    // starts.
    FilterChip(
        selected = isAnnGroupEnabled(annGroup),
        onClick = {
            setAnnGroupEnabled(annGroup, !isAnnGroupEnabled(annGroup))
            prefs.edit().putBoolean("annGroup", isAnnGroupEnabled(annGroup)).apply()
        },
        label = { Text("分组", fontSize = 12.sp) },
        leadingIcon = {
            Icon(Icons.Filled.GridView, null, Modifier.size(14.dp))
        }
    )
}

// Binds an index to a click callback.
private fun annItemClick(onClick: (Int) -> Unit, index: Int): () -> Unit =
    { onClick(index) }

// Card that displays one annotation,
// with its colour mark, kind, author, page, text and comment.
@Composable
internal fun AnnCard(ann: WxAnn, showPage: Boolean, onOpen: (WxAnn) -> Unit, onMore: (WxAnn) -> Unit) {
    // Tapping anywhere on the card passes the annotation to onOpen, while the ⋮ button goes to
    // onMore.
    OutlinedCard(
        shape = RoundedCornerShape(12.dp),
        modifier = Modifier.fillMaxWidth().clickable { onOpen(ann) },
    ) {
        Column(
            Modifier.padding(start = 12.dp, end = 4.dp, top = 8.dp, bottom = 10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(9.dp).clip(CircleShape).background(Color(wxColor(ann.color))))
                Spacer(Modifier.width(6.dp))
                // The author is shown only for others' annotations (mine == false); null mine
                // counts as own.
                val who = if (ann.mine == false) (ann.author ?: "") + " · " else ""
                // Builds a header such as kind name · 私密 · 💬2. The private and comment-count parts
                // are added only when set and above zero.
                val kind = (WX_KIND_CN[ann.kind] ?: ann.kind) +
                    (if (ann.`private` == true) " · 私密" else "") +
                    ((ann.n_comments ?: 0).takeIf { it > 0 }?.let { " · 💬$it" } ?: "")
                Text(who + kind, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.weight(1f))
                // Page numbers are optional because the grouped list already shows page headers.
                if (showPage) {
                    Text("p.${ann.page}", fontSize = 11.5.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
                }
                IconButton(onClick = { onMore(ann) }, modifier = Modifier.size(32.dp)) {
                    Icon(Icons.Default.MoreVert, contentDescription = "更多")
                }
            }
            // Shows at most four lines of the marked text beside a colour bar.
            ann.text?.takeIf { it.isNotBlank() }?.let {
                Row(Modifier.height(IntrinsicSize.Min).padding(end = 8.dp), verticalAlignment = Alignment.Top) {
                    Box(Modifier.width(3.dp).fillMaxHeight().background(Color(wxColor(ann.color))))
                    Text(it, fontSize = 13.5.sp, maxLines = 4, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(start = 8.dp))
                }
            }
            ann.comment?.takeIf { it.isNotBlank() }?.let {
                Text(it, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(end = 8.dp))
            }
        }
    }
}

// 注解目录 → 注解详情
@Composable
private fun NotesPanel(model: WxReaderViewModel, s: WxReaderState, openId: Int?, setOpen: (Int?) -> Unit, onJump: (Int) -> Unit) {
    // Reloads notes every time the panel enters composition.
    LaunchedEffect(Unit) { model.loadNotes() } // 每次打开重拉
    val notes = s.notes
    // An open id that no longer matches a loaded note falls back to the directory.
    val cur = notes?.firstOrNull { it.id == openId }
    when {
        // Null notes means not loaded yet, so a spinner is shown; an empty list still shows the
        // directory.
        notes == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) { CircularProgressIndicator(Modifier.align(Alignment.Center)) }
        cur == null -> NoteDir(model, s, notes) { setOpen(it) }
        else -> NoteDetail(model, cur, { setOpen(null) }, onJump)
    }
}

// —— markdown → 纯文本：剥围栏、图（保留 [图] 占位）、链（保留文字）、公式、标记符。
internal fun plain(md: String?): String {
    // A null input is treated as empty text. The steps run in order: fences first so their
    // contents are not parsed, images before links because image syntax contains link syntax, and
    // $$ before $.
    var t = md ?: ""
    t = Regex("```[\\s\\S]*?```").replace(t, " ")
    t = Regex("!\\[[^\\]]*]\\([^)]*\\)").replace(t, "[图]")
    t = Regex("\\[([^\\]]*)]\\([^)]*\\)").replace(t, "$1")
    t = Regex("\\$\\$[\\s\\S]*?\\$\\$").replace(t, "[公式]")
    t = Regex("\\$[^$\\n]+\\$").replace(t, "[公式]")
    // Also removes hyphens and underscores inside words, so "well-known" becomes "well known".
    t = Regex("[#>*_`|~-]+").replace(t, " ")
    // Collapses all whitespace to single spaces. For example, "## Title\n![a](x.png) see [doc](u)
    // $x$" becomes "Title [图] see doc [公式]".
    return Regex("\\s+").replace(t, " ").trim()
}

// ——相对时间（"N 分钟/小时/天前"；≥30 天落日期；无法解析返回空串）
internal fun ago(iso: String): String {
    // Any text that OffsetDateTime cannot parse yields an empty string rather than an exception.
    val i = runCatching { OffsetDateTime.parse(iso).toInstant() }.getOrNull() ?: return ""
    // Age in whole seconds. A time in the future gives a negative value and so shows as 刚刚.
    val d = (System.currentTimeMillis() - i.toEpochMilli()) / 1000
    return when {
        d < 60 -> "刚刚"
        // Integer division floors, so 90 s shows as 1 分钟前 and 7200 s as 2 小时前.
        d < 3600 -> "${d / 60} 分钟前"
        d < 86400 -> "${d / 3600} 小时前"
        // From 30 days on, the date is shown in the device time zone as an ISO local date
        // (yyyy-MM-dd).
        d < 86400 * 30 -> "${d / 86400} 天前"
        else -> i.atZone(ZoneId.systemDefault()).toLocalDate().toString()
    }
}

// Header item of the note directory: title, note count, new-note button,
// generate-note button and the template dropdown.
internal fun LazyListScope.noteDirItem(
    model: WxReaderViewModel,
    notes: List<WxNote>,
    state: WxReaderState,
    noteDirExpanded: MutableState<Boolean>,
    onOpenNote: (Int) -> Unit,
) {
    // The whole header is a single lazy-list item placed above the notes.
    item {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("笔记目录", fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(6.dp))
            // The count is left out when there are no notes.
            if (notes.isNotEmpty()) {
                Text("${notes.size} 篇", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            }
            Spacer(Modifier.weight(1f))
            TextButton(onClick = {
                // Creates a numbered note and opens it once created.
                model.newNote("学习笔记 ${notes.size + 1}") { onOpenNote(it.id) }
            }) { Text("新建笔记") }
            Box {
                // Generating is disabled while a generation is running (genNote non-null), so only
                // one runs at a time.
                TextButton(onClick = { noteDirExpanded.value = true }, enabled = state.genNote == null) { Text("生成笔记") }
                DropdownMenu(
                    expanded = noteDirExpanded.value,
                    onDismissRequest = { noteDirExpanded.value = false },
                ) {
                    // One menu item per template pair (id, label); picking one closes the menu and
                    // starts generation with both.
                    WX_NOTE_TPL.forEach { (tplId, tplLabel) ->
                        DropdownMenuItem(
                            text = { Text(tplLabel) },
                            onClick = {
                                noteDirExpanded.value = false
                                model.generateNote(tplId, tplLabel)
                            },
                        )
                    }
                }
            }
        }
    }
}

/** 笔记详情：停手 1.2s 或退出时自动保存 */
@Composable
private fun NoteDetail(
    model: WxReaderViewModel,
    note: WxNote,
    onBack: () -> Unit,
    onJump: (Int) -> Unit,
) {
    // Only notes marked as someone else's are read-only; a null mine counts as own.
    val readOnly = note.mine == false
    var body by remember(note.id) { mutableStateOf(note.body ?: "") }
    var title by remember(note.id) { mutableStateOf(note.title ?: "") }
    // An own note with an empty body opens straight into edit mode.
    var editing by remember(note.id) { mutableStateOf(!readOnly && note.body.isNullOrBlank()) }

    // 最近一次保存的（正文, 标题）
    var saved by remember(note.id) { mutableStateOf((note.body ?: "") to (note.title ?: "")) }
    var showDelete by remember { mutableStateOf(false) }

    fun flush() {
        // A note with a blank title is never saved, whether by debounce, back or leaving
        // composition.
        if (readOnly || title.isBlank()) return
        val current = body to title
        // Skips the save when body and title both match the last saved pair.
        if (current == saved) return
        model.saveNote(note, title, body)
        // Updated after the save call, so the next flush with no further edits does nothing.
        saved = current
    }

    // 防抖：输入停止 1.2 秒后自动保存
    LaunchedEffect(body, title) {
        // Each edit restarts this effect and cancels the pending delay, so a save happens only 1.2
        // s after the last keystroke.
        delay(1200)
        flush()
    }
    // Leaving composition saves pending edits as well.
    DisposableEffect(note.id) { onDispose { flush() } }
    // System back saves pending edits before leaving the detail view.
    BackHandler {
        flush()
        onBack()
    }

    val uriHandler = LocalUriHandler.current
    val linkHandler = remember(uriHandler) {
        object : UriHandler {
            override fun openUri(uri: String) {
                // Page links jump inside the reader; a non-numeric page is ignored, and every
                // other link goes to the outer handler.
                if (uri.startsWith("wxpage:")) {
                    uri.removePrefix("wxpage:").toIntOrNull()?.let(onJump)
                    return
                }
                uriHandler.openUri(uri)
            }
        }
    }

    Column(Modifier.fillMaxSize().padding(horizontal = 14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(
                onClick = {
                    // 退出：未保存就存再走
                    flush()
                    onBack()
                },
                contentPadding = PaddingValues(start = 0.dp, end = 8.dp),
            ) { Text("返回") }
            Spacer(Modifier.weight(1f))
            if (!readOnly) {
                // The edit/preview toggle and the delete menu are shown only for notes the user
                // can edit.
                SingleChoiceSegmentedButtonRowCompat(
                    edit = editing,
                    onChange = { editing = it },
                )
                var menuExpanded by remember { mutableStateOf(false) }
                Box {
                    IconButton(onClick = { menuExpanded = true }) {
                        Icon(Icons.Default.MoreVert, contentDescription = null)
                    }
                    DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                        DropdownMenuItem(
                            text = { Text("删除") },
                            onClick = { menuExpanded = false; showDelete = true },
                        )
                    }
                }
            }
        }
        // Others' notes are labelled with the author's name and read-only.
        if (readOnly) Text(
            "${note.author.orEmpty()} 的笔记（只读）",
            fontSize = 12.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // The title field is always shown and becomes read-only for others' notes.
        OutlinedTextField(
            value = title, onValueChange = { title = it },
            modifier = Modifier.fillMaxWidth(),
            readOnly = readOnly,
            textStyle = MaterialTheme.typography.titleMedium,
            singleLine = true,
        )
        Spacer(Modifier.height(8.dp))

        // Edit mode shows the raw body; otherwise it is rendered as Markdown.
        if (editing) {
            OutlinedTextField(
                value = body, onValueChange = { body = it },
                modifier = Modifier.fillMaxWidth().weight(1f).imePadding(),
                placeholder = { Text("写点什么…") },
            )
        } else {
            CompositionLocalProvider(LocalUriHandler provides linkHandler) {
                Column(
                    Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(bottom = 24.dp),
                ) {
                    // Markers like 【p.12】, 【p12】 or 【p 12】 become [p.12](wxpage:12), which
                    // linkHandler turns into a page jump.
                    if (body.isBlank()) Text("（空）", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    else MarkdownText(text = body.replace(Regex("【p\\.?\\s*(\\d+)】")) { m ->
                        "[p.${m.groupValues[1]}](wxpage:${m.groupValues[1]})"
                    })
                }
            }
        }
    }

    if (showDelete) {
        // Confirm deletes the note, marks the current text as saved, closes the dialog and goes
        // back.
        AlertDialog(
            onDismissRequest = { showDelete = false },
            confirmButton = {
                TextButton(onClick = {
                    model.deleteNote(note.id)
                    saved = body to title
                    showDelete = false
                    onBack()
                }) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { showDelete = false }) { Text("取消") } },
            title = { Text("删除笔记") },
            text = { Text("删除「$title」？历史版本也会一起删除。") },
        )
    }
}

// —— 阅读器用到的小块：状态读写、加载提示、PDF 视图、三个侧边面板 ——

private fun setFlash(s: MutableState<Int?>, v: Int?) { s.value = v }
private fun setFontSize(s: MutableFloatState, v: Float) { s.floatValue = v }
private fun setTool(s: MutableState<WxTool>, v: WxTool) { s.value = v }
private fun setColor(s: MutableState<String>, v: String) { s.value = v }
private fun readerStateOf(s: State<WxReaderState>) = s.value
private fun selectedTool(s: MutableState<WxTool>) = s.value
private fun zoomOf(s: MutableFloatState) = s.floatValue
private fun setZoom(s: MutableFloatState, v: Float) { s.floatValue = v }
private fun setPendingAnn(s: MutableState<WxAnn?>, v: WxAnn?) { s.value = v }
private fun selectedColor(s: MutableState<String>) = s.value
private fun setNoteTarget(s: MutableState<Pair<Int, FloatArray>?>, v: Pair<Int, FloatArray>?) { s.value = v }
private fun pageIndex(s: MutableState<Int?>) = s.value
private fun setPanelVisible(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun currentPage(s: State<Int>) = s.value
private fun setAnnSearchText(s: MutableState<String>, v: String) { s.value = v }
private fun setAnnSelectedColor(s: MutableState<String>, v: String) { s.value = v }
private fun isAnnGroupEnabled(s: MutableState<Boolean>) = s.value
private fun setAnnGroupEnabled(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun aiPanelLambda2(s: MutableState<String>) = s.value
private fun aiPanelLambda3(s: MutableState<String>, v: String) { s.value = v }
private fun aiPanelLambda6(s: MutableState<Boolean>) = s.value
private fun aiPanelLambda7(s: MutableState<Boolean>, v: Boolean) { s.value = v }

// Closes the confirm dialog, then deletes.
private fun annSheetConfirmDelete(onDelete: () -> Unit, showDialog: MutableState<Boolean>) {
    showDialog.value = false
    onDelete()
}

/** 居中的加载提示：转圈 + 一行字；[showIcon] 时上面再放一个 PDF 图标。 */
@Composable
private fun WxLoading(text: String, showIcon: Boolean = true) {
    // The icon is optional; the reader hides it and shows only the spinner and text.
    Centered {
        if (showIcon) {
            Icon(Icons.Outlined.PictureAsPdf, null, Modifier.size(40.dp), tint = MaterialTheme.colorScheme.outline)
            Spacer(Modifier.height(10.dp))
        }
        CircularProgressIndicator()
        Spacer(Modifier.height(10.dp))
        Text(text, fontSize = 13.sp)
    }
}

/** 内容在整块区域里居中。 */
@Composable
internal fun Centered(content: @Composable ColumnScope.() -> Unit) {
    // The outer Box fills the area and centres the column, so callers need no size modifiers.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, content = content)
    }
}

/** PDF 上被点中的批注标记。 */
private data class NativeMark(val annId: Int)

/**
 * 原生 PDF 阅读视图（[WxPdfPages]）：只读时一律按阅读工具处理；便签工具的点按交给 [onPageTap]，
 * 其余工具拖出的框交给 [onRectSelect]；[flash] 是要闪出的（页, 首个框），对应的批注加重显示。
 */
@Composable
private fun NativePdfReader(
    doc: WxPdfDoc,
    anns: List<WxAnn>,
    scale: MutableFloatState,
    listState: LazyListState,
    tool: WxTool,
    readOnly: Boolean,
    color: String,
    flash: Pair<Int, FloatArray>?,
    onPageTap: (Int, FloatArray) -> Unit,
    onRectSelect: (Int, FloatArray) -> Unit,
    onMarkTap: (NativeMark) -> Unit,
) {
    /**
     * A read-only paper always uses READ, whatever tool is selected.
     */
    val t = if (readOnly) WxTool.READ else tool
    /**
     * Turns (page, box) into an annotation id. contentEquals compares FloatArray values, since ==
     * on arrays compares identity; no match gives no emphasis.
     */
    val flashId = flash?.let { (page, box) ->
        anns.firstOrNull { it.page == page && it.boxes().firstOrNull()?.contentEquals(box) == true }?.id
    }
    WxPdfPages(
        doc, anns, t, listState,
        zoom = zoomOf(scale), onZoom = { setZoom(scale, it) },
        onAnnTap = { a -> onMarkTap(NativeMark(a.id)) },
        onBox = { page, box -> if (t == WxTool.NOTE) onPageTap(page, box) else onRectSelect(page, box) },
        flash = flashId,
    )
}

/** AI 面板：[aiPrompt] 非空时先把它问出去再 [onConsumed]；答案里的页码经 [onJump] 跳转。 */
@Composable
private fun WxAiPanel(
    vm: WxReaderViewModel,
    prefs: SharedPreferences,
    aiPrompt: String?,
    onConsumed: () -> Unit,
    onJump: (Int) -> Unit,
) {
    val s by vm.state.collectAsState()
    // Keyed on the prompt, so each new prompt is sent once; clearing it reruns the effect with
    // null, which does nothing.
    LaunchedEffect(aiPrompt) {
        if (aiPrompt != null) {
            // Reads the deep setting from preferences, the value the chip in the panel stores.
            vm.ask(aiPrompt, prefs.getBoolean("deep", false))
            onConsumed()
        }
    }
    AiPanel(vm, s, onJump)
}

/** 批注面板：点卡片跳到原文，⋮ 打开批注。 */
@Composable
private fun WxAnnPanel(anns: List<WxAnn>, onJump: (WxAnn) -> Unit, onOpen: (WxAnn) -> Unit) {
    val ctx = LocalContext.current
    val prefs = remember { ctx.getSharedPreferences("wenxian", Context.MODE_PRIVATE) }
    // A page-header tap jumps to the first annotation on that page in list order; a page with none
    // does nothing.
    AnnListPanel(anns, prefs, onJump, { page -> anns.firstOrNull { it.page == page }?.let(onJump) }, onOpen)
}

/** 笔记面板：笔记目录 ⇄ 笔记详情。 */
@Composable
private fun WxNotePanel(vm: WxReaderViewModel, onJump: (Int) -> Unit) {
    val s by vm.state.collectAsState()
    // The open note id survives configuration changes; null shows the directory.
    var openId by rememberSaveable { mutableStateOf<Int?>(null) }
    NotesPanel(vm, s, openId, { openId = it }, onJump)
}

/**
 * 批注列表：搜索、按颜色筛选（偏好里记住是否按页分组）；分组时页标题可点跳页。
 * 卡片点按交给 [onJumpAnn]，卡片上的 ⋮ 交给 [onOpen]。
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun AnnListPanel(
    anns: List<WxAnn>,
    prefs: SharedPreferences,
    onJumpAnn: (WxAnn) -> Unit,
    onJumpPage: (Int) -> Unit,
    onOpen: (WxAnn) -> Unit,
) {
    val search = rememberSaveable { mutableStateOf("") }
    val colorState = rememberSaveable { mutableStateOf("") }
    // Grouping starts from the stored preference; the filter row writes changes back.
    val annGroup = remember { mutableStateOf(prefs.getBoolean("annGroup", false)) }
    // 颜色 → 条数；没有颜色的按黄色算（与 wxColor 一致）
    val groupColors = remember(anns) { anns.groupingBy { it.color ?: "yellow" }.eachCount() }
    val q = search.value.trim()
    // Filters by colour, then by a case-insensitive search over text and comment, then sorts by
    // page and vertical position. A blank query or empty colour keeps everything.
    val shown = anns
        .filter { colorState.value.isEmpty() || (it.color ?: "yellow") == colorState.value }
        .filter { q.isEmpty() || "${it.text.orEmpty()} ${it.comment.orEmpty()}".contains(q, ignoreCase = true) }
        .sortedWith(compareBy<WxAnn>({ it.page }, { it.topY }))
    LazyColumn(contentPadding = PaddingValues(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            OutlinedTextField(
                search.value, annSearchTextChange(search), Modifier.fillMaxWidth(),
                leadingIcon = ComposableSingletons.searchIcon, singleLine = true,
            )
        }
        item {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                annFilterRow(colorState.value, colorState, prefs, groupColors, annGroup)
            }
        }
        if (isAnnGroupEnabled(annGroup)) {
            // groupBy keeps the sorted order, so pages appear in ascending order. String header
            // keys like "p3" cannot clash with the annotations' Int id keys.
            shown.groupBy { it.page }.forEach { (page, list) ->
                item(key = "p$page") {
                    Text(
                        "第 $page 页", Modifier.clickable { onJumpPage(page) },
                        fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary, fontSize = 13.sp,
                    )
                }
                // Items within a group are keyed by annotation id, so row state follows an
                // annotation when the list changes.
                items(list.size, key = { list[it].id }, contentType = AnnListAltContentType(AnnListAltNullKey, list)) { i ->
                    AnnListAltItemContent(list, onJumpAnn, onOpen)(this, i)
                }
            }
        } else {
            // The ungrouped list is the same filtered, sorted list, also keyed by id.
            items(shown.size, key = { shown[it].id }, contentType = AnnListContentType(AnnListNullKey, shown)) { i ->
                AnnListItemContent(shown, onJumpAnn, onOpen)(this, i)
            }
        }
    }
}

/**
 * A Voyager screen for one paper's notes, with mode on the view model choosing directory, creation
 * or detail.
 */
class WxReaderScreen(
    private val resId: String,
    private val kinds: List<String>,
    private val jumpToNoteId: Int?,
) : Screen {

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override fun Content() {
        // currentOrThrow requires the screen to be shown inside a Voyager navigator.
        val navigator = LocalNavigator.currentOrThrow
        val wxNavigator = LocalWxNavigator.current
        val model: WxReaderViewModel = hiltViewModel()
        // resId is the paper id; jumpToNoteId opens that note straight away.
        LaunchedEffect(resId) {
            // A non-numeric resId skips opening the paper, but notes still load.
            resId.toIntOrNull()?.let { model.open(it) }
            model.loadNotes()
            // Setting Detail mode opens the given note once the paper is known.
            jumpToNoteId?.let { model.mode = ReaderMode.Detail(it) }
        }
        val st by model.state.collectAsState()

        Scaffold(
            topBar = {
                TopAppBar(
                    title = { ComposableSingletonsWxReaderScreenKt.titleText() },
                    navigationIcon = {
                        IconButton(onClick = { if (!model.onBack()) navigator.pop() }) {
                            ComposableSingletonsWxReaderScreenKt.backIcon()
                        }
                    },
                )
            },
        ) { padding ->
            Box(modifier = Modifier.fillMaxSize().padding(padding)) {
                // An error shows only while no paper is loaded; a loaded paper counts as ready.
                val s = st
                // An error shows only while no paper is loaded; a spinner shows until the paper
                // arrives.
                when {
                    s.error != null && s.paper == null -> Centered {
                        ComposableSingletonsWxReaderScreenKt.errorText(s.error)
                    }

                    s.paper == null -> Centered {
                        CircularProgressIndicator()
                    }

                    else -> when (val m = model.mode) {
                        // A null mode shows the note directory; a tap there switches to Detail.
                        null -> ReaderHome(model, s, navigator)
                        ReaderMode.Add -> NoteAdd(model, onBack = { model.toHome() })
                        is ReaderMode.Detail -> NoteDetail(
                            model,
                            model.noteById(m.noteId) ?: return@Box,
                            onBack = { model.toHome() },
                            onJump = { page ->
                                wxNavigator.navigate(resId, kinds, jump = page)
                            },
                        )
                    }
                }
            }
        }

        // model.confirm holds at most one pending confirmation; both buttons and dismissal clear
        // it.
        model.confirm?.let { pending ->
            AlertDialog(
                onDismissRequest = { model.confirm = null },
                confirmButton = {
                    TextButton(onClick = {
                        when (pending) {
                            is WxConfirm.Delete -> {
                                // After deleting, the screen goes back to the directory, because
                                // the deleted note can no longer be shown.
                                model.deleteNote(pending.id)
                                model.toHome()
                            }
                            is WxConfirm.RestoreVersion ->
                                model.restoreRevision(pending.noteId, pending.rev)
                        }
                        model.confirm = null
                    }) { ComposableSingletonsWxReaderScreenKt.confirmText() }
                },
                dismissButton = {
                    TextButton(onClick = { model.confirm = null }) {
                        ComposableSingletonsWxReaderScreenKt.cancelText()
                    }
                },
                title = {
                    ComposableSingletonsWxReaderScreenKt.confirmDialogTitle(when (pending) {
                        is WxConfirm.Delete -> "删除笔记"
                        is WxConfirm.RestoreVersion -> "恢复历史版本"
                    })
                },
                text = {
                    ComposableSingletonsWxReaderScreenKt.confirmDialogMessage(when (pending) {
                        is WxConfirm.Delete -> "删除「${pending.title}」？历史版本也会一起删除。"
                        is WxConfirm.RestoreVersion ->
                            "用 ${pending.rev.note.updated.orEmpty().take(16).replace('T', ' ')} 的版本覆盖当前内容？（当前内容会先存为历史版本，可撤回）"
                    })
                },
            )
        }
    }
}

/** 打开阅读器并跳到某页；由承载 [WxReaderScreen] 类的一方提供。 */
fun interface WxNavigator {
    /**
     * Opens the reader for resId and kinds and scrolls to page jump.
     */
    fun navigate(resId: String, kinds: List<String>, jump: Int)
}

/**
 * Has no usable default: reading it without a provider above throws with this message.
 */
val LocalWxNavigator = staticCompositionLocalOf<WxNavigator> { error("LocalWxNavigator not provided") }

/** 笔记目录：点一篇进入详情。 */
@Composable
private fun ReaderHome(model: WxReaderViewModel, s: WxReaderState, navigator: cafe.adriel.voyager.navigator.Navigator) {
    // A null notes list is shown as an empty directory.
    NoteDir(model, s, s.notes ?: emptyList()) { model.mode = ReaderMode.Detail(it) }
}

/** 新建一篇笔记，建好后进入它的详情。 */
@Composable
private fun NoteAdd(model: WxReaderViewModel, onBack: () -> Unit) {
    LaunchedEffect(Unit) {
        // Names the note by count plus one, so "学习笔记 1" when notes are not loaded. Once created,
        // the screen switches to that note's detail.
        model.newNote("学习笔记 ${(model.state.value.notes?.size ?: 0) + 1}") { model.mode = ReaderMode.Detail(it.id) }
    }
    // Back during creation returns to the directory; the request already sent is not cancelled.
    BackHandler(onBack = onBack)
    Centered { CircularProgressIndicator() }
}

/** [WxReaderScreen] 类的标题、返回图标与确认框文字。 */
internal object ComposableSingletonsWxReaderScreenKt {
    /**
     * Fixed texts and icons used by the WxReaderScreen class; the two dialog functions display the
     * text they are given.
     */
    @Composable
    fun titleText() { Text("笔记") }

    @Composable
    fun backIcon() { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }

    @Composable
    fun errorText(message: String) { Text(message, Modifier.padding(24.dp), color = MaterialTheme.colorScheme.error) }

    @Composable
    fun confirmText() { Text("确定") }

    @Composable
    fun cancelText() { Text("取消") }

    @Composable
    fun confirmDialogTitle(title: String) { Text(title) }

    @Composable
    fun confirmDialogMessage(text: String) { Text(text) }
}
