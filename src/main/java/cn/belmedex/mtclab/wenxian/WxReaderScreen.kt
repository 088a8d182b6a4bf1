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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import kotlinx.coroutines.launch

/** 阅读器：顶部标题栏、分页 PDF 正文、底部标注工具条，以及便签、标注、侧边面板、跳页与文献信息弹窗。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WxReaderScreen(pid: Int, onBack: () -> Unit, vm: WxReaderViewModel = hiltViewModel()) {
    LaunchedEffect(pid) { vm.open(pid) }
    val state by vm.state.collectAsState()
    val toast by vm.toast.collectAsState()
    val snack = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    val prefs = remember { ctx.getSharedPreferences("wenxian", Context.MODE_PRIVATE) }
    // `showSnackbar` suspends until the message goes away, and only then is `toast` cleared.
    // Clearing it lets the same text fire the effect again later.
    LaunchedEffect(toast) { toast?.let { snack.showSnackbar(it); vm.toast.value = null } }

    val listState = rememberLazyListState()
    // Kept as a state object so the reader and the "重置缩放" item share one value, which is reset to
    // 1.
    val scale = rememberSaveable { mutableFloatStateOf(1f) }
    var tool by rememberSaveable { mutableStateOf(WxTool.READ) }
    // The last chosen colour is read back from preferences and falls back to "yellow".
    // `rememberSaveable` keeps it across configuration changes.
    var color by rememberSaveable { mutableStateOf(prefs.getString("color", "yellow") ?: "yellow") }
    var panel by remember { mutableStateOf<Panel?>(null) }
    var ann by remember { mutableStateOf<WxAnn?>(null) }
    var pendingHighlight by remember { mutableStateOf<Pair<Int, FloatArray>?>(null) }
    var flash by remember { mutableStateOf<Pair<Int, FloatArray>?>(null) }
    var showInfo by remember { mutableStateOf(false) }
    var showJump by remember { mutableStateOf(false) }
    var aiPrompt by remember { mutableStateOf<String?>(null) }

    // A file that fails to open yields null instead of throwing, so the loading view stays up. The
    // document is reopened only when `state.file` changes.
    val doc = remember(state.file) { state.file?.let { runCatching { WxPdfDoc(it) }.getOrNull() } }
    // Closes the previous document when `doc` changes or the screen leaves composition, so each
    // opened document is closed exactly once.
    DisposableEffect(doc) { onDispose { doc?.close() } }
    var restored by remember { mutableStateOf(false) }

    // 打开后恢复进度（只做一次）
    LaunchedEffect(doc) {
        // `restored` makes the saved position apply only to the first document that loads. Later
        // `doc` changes do not jump the list back.
        if (doc != null && !restored) {
            restored = true
            // A missing paper or `last_page` means page 1. The value is clamped to the real page
            // count, so `last_page` 40 in a 12-page file scrolls to index 11.
            val target = (state.paper?.last_page ?: 1).coerceIn(1, doc.count)
            if (target > 1) listState.scrollToItem(target - 1)
        }
    }
    // `derivedStateOf` makes readers recompose only when the visible page changes, not on every
    // scroll pixel. Pages are 1-based, so the value is the list index + 1.
    val currentPage by remember {
        derivedStateOf { listState.firstVisibleItemIndex + 1 }
    }
    // Saving waits for `restored`. Otherwise the initial index 0 would be saved as page 1 and
    // overwrite the stored progress before it was restored.
    LaunchedEffect(currentPage, restored) { if (restored) vm.savePage(currentPage) }

    val paper = state.paper
    val canAnn = paper?.canAnnotate == true

    // 滚到指定页；带选区时记下要闪烁标出的位置
    fun goPage(page: Int, rect: FloatArray? = null) {
        // Without a rect, any earlier flash is cleared, so an old selection is not marked again.
        // Pages are 1-based and list items 0-based.
        flash = rect?.let { page to it }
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
                        // The count badge is hidden when there are no annotations.
                        BadgedBox(badge = { if (state.anns.isNotEmpty()) Badge { Text("${state.anns.size}") } }) {
                            Icon(Icons.Outlined.StickyNote2, null)
                        }
                    }
                    IconButton(onClick = { panel = Panel.NOTE }) { Icon(Icons.Outlined.EditNote, null) }
                    var menu by remember { mutableStateOf(false) }
                    Box {
                        IconButton(onClick = { menu = true }) { Icon(Icons.Outlined.MoreVert, null) }
                        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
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
                // The tool bar appears only when annotating is allowed and the document has
                // loaded.
                Surface(tonalElevation = 3.dp) {
                    Column(Modifier.navigationBarsPadding().padding(horizontal = 8.dp, vertical = 6.dp)) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            for (t in WxTool.entries) {
                                val icon = when (t) {
                                    WxTool.READ -> Icons.Outlined.PanTool
                                    WxTool.HIGHLIGHT -> Icons.Outlined.BorderColor
                                    WxTool.UNDERLINE -> Icons.Outlined.FormatUnderlined
                                    WxTool.RECT -> Icons.Outlined.CropFree
                                    WxTool.NOTE -> Icons.Outlined.StickyNote2
                                }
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
                        // The colour row is shown only for drawing tools, since READ uses no
                        // colour.
                        if (tool != WxTool.READ) {
                            Row(
                                Modifier.fillMaxWidth().padding(top = 6.dp),
                                horizontalArrangement = Arrangement.Center,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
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
                                                // `apply` writes asynchronously, and the in-memory
                                                // `color` is already updated above.
                                                prefs.edit().putString("color", c).apply()
                                            }
                                    )
                                }
                                Spacer(Modifier.width(10.dp))
                                Text(
                                    when (tool) {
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
                WxLoading("正在加载文献…", showIcon = false)
            } else {
                // Marks cannot be edited unless the paper allows annotating. Page taps matter only
                // for the NOTE tool, where they open the new-note dialog. A drawn rect is saved
                // with the current tool and colour. A tapped mark with no matching annotation id
                // is ignored.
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
                    onRectSelect = { page, rect -> vm.addAnn(page, tool, rect, color) },
                    onMarkTap = { m: NativeMark ->
                        state.anns.firstOrNull { it.id == m.annId }?.let { ann = it }
                    },
                )
                // Tapping the page indicator opens the same jump dialog as the menu item.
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
                    vm.saveRectHighlight(page, rect, comment, color)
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
    if (ed != null) {
        // Uses the current list entry so the sheet shows edits as they land. It falls back to the
        // tapped snapshot if the entry is gone, for example after deletion.
        val live = state.anns.firstOrNull { it.id == ed.id } ?: ed
        // A null `mine` counts as the user's own. Editing needs ownership of the annotation.
        // Deleting is also allowed for the paper's owner.
        AnnSheet(
            live,
            live.mine != false,
            live.mine != false || paper?.isOwner == true,
            { ann = null },
            { c -> vm.updateAnn(live, mapOf("comment" to c)) },
            { c -> vm.updateAnn(live, mapOf("color" to c)) },
            { vm.deleteAnn(live); ann = null },
            { vm.askAi(live); ann = null; panel = Panel.AI },
            { vm.shareAnn(live); ann = null },
        )
    }

    // —— 侧边栏 sheet ——
    panel?.let { p ->
        val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ModalBottomSheet(
            onDismissRequest = { panel = null },
            sheetState = sheet,
            dragHandle = { BottomSheetDefaults.DragHandle() },
        ) {
            when (p) {
                // `aiPrompt` is cleared through `onConsumed` once the panel has taken it.
                Panel.AI -> WxAiPanel(vm, prefs, aiPrompt, onConsumed = { aiPrompt = null })
                Panel.ANN -> WxAnnPanel(
                    anns = state.anns,
                    onJump = { a ->
                        scope.launch { sheet.hide() }.invokeOnCompletion { panel = null }
                        goPage(a.page, a.rect)
                    },
                    onOpen = { a -> ann = a },
                )
                Panel.NOTE -> WxNotePanel(vm)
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
                    paper.authors?.takeIf { it.isNotEmpty() }?.let {
                        Text(it.joinToString(", "), fontSize = 13.sp)
                    }
                    // Blank journal or year values are dropped. If both are missing this line is
                    // empty.
                    Text(
                        listOfNotNull(paper.journal?.ifBlank { null }, paper.year?.ifBlank { null })
                            .joinToString(" · "),
                        fontSize = 13.sp,
                    )
                    paper.doi?.takeIf { it.isNotBlank() }?.let {
                        Text("DOI：$it", fontSize = 13.sp)
                    }
                    // Missing page count and size show as 0. The sharer and role part appears only
                    // when `owner_name` is set.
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
        // Seeded with the page shown when the dialog opens. Input keeps digits only, up to 4 of
        // them, so at most 9999. On confirm the number is clamped to 1..count. Empty input closes
        // the dialog without moving.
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
