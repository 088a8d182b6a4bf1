/*
 * Builds the Compose UI for a paper library: a navigation host that switches between the library
 * list and a reader for one paper id, the list screen itself, and the card that draws each paper.
 * WxLibraryScreen reads everything from WxLibraryViewModel's state and forwards every user action
 * (search, sort, filter, scope, import, move, delete, refresh) back to it. It keeps no data of its
 * own beyond which menus and dialogs are open. Row content opens the move and delete dialogs by
 * filling the remembered holders moveFor and delFor. Toasts from the view model are shown as
 * snackbars and then cleared, and the list refreshes on resume and on pull.
 */
package cn.belmedex.mtclab.wenxian

import androidx.compose.runtime.Composable
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.LibraryAdd
import androidx.compose.material.icons.outlined.LibraryBooks
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.PictureAsPdf
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.UploadFile
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface

// Navigation host wiring the library list and the reader screen together.
@Composable
fun WenxianNativeHost(onBack: () -> Unit) {
    // The controller is remembered so the back stack survives recomposition; both destinations
    // share it, and the reader's back action pops to the list.
    val nav = rememberNavController()
    NavHost(nav, startDestination = "lib") {
        // The route built here, e.g. id 42 gives "read/42", must match the "read/{pid}" pattern
        // below or navigation has no destination to resolve.
        composable("lib") { WxLibraryScreen(onBack = onBack, onOpen = { pid -> nav.navigate("read/$pid") }) }
        // Declaring pid as IntType makes navigation parse the path segment as an Int; when the
        // arguments bundle is missing, the reader is given 0.
        composable("read/{pid}", arguments = listOf(navArgument("pid") { type = NavType.IntType })) { e ->
            WxReaderScreen(e.arguments?.getInt("pid") ?: 0, onBack = { nav.popBackStack() })
        }
    }
}

/**
 * The opt-ins cover the Material 3 top app bar and the Material pull-refresh API, which this
 * screen uses.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterialApi::class)
@Composable
fun WxLibraryScreen(
    onBack: () -> Unit,
    onOpen: (Int) -> Unit,
    vm: WxLibraryViewModel = hiltViewModel(),
) {
    // The State object is kept alongside the delegate so SortMenu and FolderItems can take it and
    // read value themselves, seeing the latest sort and counts.
    val uiState = vm.state.collectAsState()
    val state by uiState
    // The toast flow is both collected and written: the effect below sets it back to null once the
    // message has been shown.
    val toast by vm.toast.collectAsState()
    val snackbarHost = remember { SnackbarHostState() }
    var searchOpen by remember { mutableStateOf(false) }
    var fabMenuOpen by remember { mutableStateOf(false) }
    var showBatchDialog by remember { mutableStateOf(false) }
    var showDoiDialog by remember { mutableStateOf(false) }
    // 新建文件夹对话框与其中的名字
    val folderDialog = remember { mutableStateOf(false) }
    // The folder name lives outside the dialog so the menu item can reset it to empty just before
    // opening the dialog.
    val folderName = remember { mutableStateOf("") }
    // These holders are handed to the per-row content, which fills them with a paper; a non-null
    // moveFor or delFor is what opens the move or delete dialog at the end of this function.
    val menuFor = remember { mutableStateOf<WxPaper?>(null) }
    val moveFor = remember { mutableStateOf<WxPaper?>(null) }
    val delFor = remember { mutableStateOf<WxPaper?>(null) }
    // Writing null through these delegates clears the shared holders and so closes the matching
    // dialog.
    var movePaper by moveFor
    var pendingDelete by delFor

    // SAF 多选文档，选中的 Uri 交给 VM 上传
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { uris -> vm.upload(uris) }

    // Keyed by the message, so a new toast restarts the effect and cancels any snackbar still on
    // screen; clearing to null afterwards lets a later toast with identical text change the key
    // again and be shown.
    LaunchedEffect(toast) {
        val t = toast
        if (t != null) {
            snackbarHost.showSnackbar(t)
            vm.toast.value = null
        }
    }
    // 回到前台时刷新
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed by the lifecycle owner so the observer is moved if the owner changes; onDispose
    // removes it so the view model is not refreshed after the screen leaves. An observer added
    // while already resumed also receives ON_RESUME, so this triggers a refresh on entry too.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                vm.refresh()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // The pull indicator spins only when papers are already on screen; e.g. loading with an empty
    // list gives false here and the centred first-load spinner is shown instead.
    val pullRefreshing = state.loading && state.papers.isNotEmpty()
    val pullState = rememberPullRefreshState(
        refreshing = pullRefreshing,
        onRefresh = { vm.refresh() },
    )

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    if (searchOpen) {
                        // Every keystroke goes straight to setQuery, so the query shown is always
                        // the one held in view model state.
                        TextField(
                            value = state.q,
                            onValueChange = { vm.setQuery(it) },
                            singleLine = true,
                            placeholder = { Text("搜索标题 / 年份") },
                            colors = TextFieldDefaults.colors(
                                focusedContainerColor = Color.Transparent,
                                unfocusedContainerColor = Color.Transparent,
                                focusedIndicatorColor = Color.Transparent,
                                unfocusedIndicatorColor = Color.Transparent,
                            ),
                            modifier = Modifier.fillMaxWidth(),
                        )
                    } else {
                        Text("文库")
                    }
                },
                navigationIcon = {
                    IconButton(onClick = {
                        if (searchOpen) {
                            // While searching, the back arrow clears the query and closes the
                            // field instead of leaving the screen, so the list returns unfiltered.
                            vm.setQuery("")
                            searchOpen = false
                        } else {
                            onBack()
                        }
                    }) {
                        Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "返回")
                    }
                },
                actions = {
                    if (!searchOpen) {
                        // The search icon is hidden while the field is open; the back arrow is
                        // then the only way to close it.
                        IconButton(onClick = { searchOpen = true }) {
                            Icon(Icons.Outlined.Search, contentDescription = "搜索")
                        }
                    }
                    val menuState = remember { mutableStateOf(false) }
                    var menu by menuState
                    Box {
                        // The overflow menu's open flag is remembered here and also passed to
                        // SortMenu, so choosing a sort can close the same menu.
                        IconButton(onClick = { menu = true }) {
                            Icon(Icons.Outlined.MoreVert, contentDescription = "更多")
                        }
                        // Each entry closes the menu itself before acting, because DropdownMenu
                        // only calls onDismissRequest on outside taps or back.
                        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                            DropdownMenuItem(
                                text = { Text("刷新") },
                                onClick = { menu = false; vm.refresh() },
                            )
                            // 排序：最近导入 / 最近阅读 / 发表年份 / 标题
                            SortMenu(vm, uiState, menuState)
                            // The name is reset before the dialog opens so text from an earlier,
                            // cancelled attempt does not reappear.
                            DropdownMenuItem(
                                text = { Text("新建文件夹") },
                                onClick = { menu = false; folderName.value = ""; folderDialog.value = true },
                            )
                        }
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHost) },
        floatingActionButton = {
            // 单个“导入论文”按钮，点开展示导入方式菜单
            Box {
                // One button opens a menu of three import routes instead of showing three separate
                // buttons.
                ExtendedFloatingActionButton(
                    onClick = { fabMenuOpen = true },
                    icon = { Icon(Icons.Outlined.UploadFile, null) },
                    text = { Text("导入论文") },
                    modifier = Modifier.semantics { contentDescription = "导入论文" },
                )
                // Every item closes this menu first, so the picker or dialog it starts is not
                // covered by the still-open menu.
                DropdownMenu(expanded = fabMenuOpen, onDismissRequest = { fabMenuOpen = false }) {
                    // The picker is limited to the PDF MIME type and can return several documents;
                    // if the user cancels, the contract returns an empty list, which is still
                    // passed to vm.upload.
                    DropdownMenuItem(
                        text = { Text("添加 PDF") },
                        leadingIcon = { Icon(Icons.Outlined.PictureAsPdf, null) },
                        onClick = { fabMenuOpen = false; picker.launch(arrayOf("application/pdf")) },
                    )
                    // Opens the multi-line dialog; its text goes to the same importDoi call as the
                    // single-DOI dialog, so splitting lines is left to the view model.
                    DropdownMenuItem(
                        text = { Text("添加多个 DOI") },
                        leadingIcon = { Icon(Icons.Outlined.LibraryAdd, null) },
                        onClick = { fabMenuOpen = false; showBatchDialog = true },
                    )
                    // Opens the single-line DOI dialog defined further down.
                    DropdownMenuItem(
                        text = { Text("通过 DOI 添加") },
                        leadingIcon = { Icon(Icons.Outlined.Add, null) },
                        onClick = { fabMenuOpen = false; showDoiDialog = true },
                    )
                }
            }
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // 文件夹
            val folders = state.st?.folders ?: emptyList<WxFolder>()
            // Holds the fixed scope tabs followed by one chip per folder, built by FolderItems
            // from the stats in state.st.
            LazyRow(
                contentPadding = PaddingValues(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // 全部 / 最近阅读 / 星标 / 未分类 / 与我共享 + 各文件夹
                FolderItems(folders, uiState, vm)
            }

            // 未读 / 有批注 筛选
            Row(
                modifier = Modifier
                    .padding(horizontal = 12.dp, vertical = 0.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // A chip counts as selected when state.filter equals its key; tapping always sends
                // that key to setFilter, so what a second tap on the selected chip does is decided
                // by the view model.
                listOf("unread" to "未读", "annotated" to "有批注").forEach { (key, label) ->
                    FilterChip(
                        selected = state.filter == key,
                        onClick = { vm.setFilter(key) },
                        label = { Text(label) },
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = MaterialTheme.colorScheme.secondaryContainer,
                        ),
                    )
                }
            }

            // 处理中提示
            state.busy?.let { busy ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Shown whenever busy holds a message, whatever the loading state, so an
                    // ongoing upload or import stays visible above the list.
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        strokeWidth = 2.dp,
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(busy, fontSize = 13.sp)
                }
            }
            // 列表 + 下拉刷新
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .pullRefresh(pullState),
                contentAlignment = Alignment.TopStart,
            ) {
                // Branch order matters: first-load spinner, then the error only when nothing is
                // loaded, then the empty text, then the list. If a refresh fails while papers
                // remain, the list stays and no error text is drawn here.
                when {
                    state.loading && state.papers.isEmpty() -> {
                        // 首次加载
                        CircularProgressIndicator(
                            modifier = Modifier.align(Alignment.Center),
                        )
                    }
                    // The error message replaces the list only when there are no papers to show.
                    state.error != null && state.papers.isEmpty() -> {
                        Column(
                            modifier = Modifier.align(Alignment.Center),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // The fallback to empty text only satisfies the type; this branch runs
                            // only when error is non-null.
                            Text(state.error ?: "", color = MaterialTheme.colorScheme.error)
                            // Retry uses the same refresh path as the menu and pull gesture.
                            TextButton(onClick = { vm.refresh() }) { Text("重试") }
                        }
                    }
                    // Reached once loading is over with no error and no papers.
                    state.papers.isEmpty() -> {
                        Column(
                            modifier = Modifier
                                .align(Alignment.Center)
                                .padding(32.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // Decorative icon, so it has no content description.
                            Icon(
                                Icons.Outlined.LibraryBooks,
                                contentDescription = null,
                                modifier = Modifier.size(48.dp),
                                tint = MaterialTheme.colorScheme.outline,
                            )
                            Spacer(Modifier.height(8.dp))
                            // The "library is empty" hint shows only when query is blank and both
                            // filter and scope are empty; any active search, filter or folder
                            // gives the "no matches" text instead.
                            Text(
                                if (state.q.isBlank() && state.filter.isEmpty() && state.scope.isEmpty()) {
                                    "文库还是空的，点右下角「导入」添加 PDF"
                                } else {
                                    "没有符合条件的论文"
                                },
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                    else -> {
                        // The 96dp bottom padding lets the last card scroll clear of the floating
                        // import button.
                        LazyColumn(
                            contentPadding = PaddingValues(
                                start = 12.dp, end = 12.dp, top = 6.dp, bottom = 96.dp,
                            ),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Keying by id keeps row state with its paper when the list changes.
                            // LazyColumn throws on duplicate keys, so ids must be unique within
                            // papers.
                            // 卡片（题录、进度、星标）+ 长按菜单
                            items(
                                state.papers.size,
                                key = ItemKeyAt({ (it as WxPaper).id }, state.papers),
                                contentType = ItemContentTypeAt(ItemsNullContentType, state.papers),
                            ) { index ->
                                WxPaperItemContent(state.papers, { onOpen(it.id) }, vm, menuFor, moveFor, delFor)(this, index)
                            }
                        }
                    }
                }
                // Uses the same condition as pullRefreshing, so the indicator and the pull state
                // agree about when a refresh is running.
                PullRefreshIndicator(
                    refreshing = state.loading && state.papers.isNotEmpty(),
                    state = pullState,
                    modifier = Modifier.align(Alignment.TopCenter),
                )
            }
        }
    }

    // 批量添加 DOI
    if (showBatchDialog) {
        // The text is remembered inside the if, so it is dropped when the dialog closes and each
        // opening starts empty.
        var text by remember { mutableStateOf("") }
        // Add stays disabled for blank input; confirming closes the dialog before importDoi is
        // called.
        AlertDialog(
            onDismissRequest = { showBatchDialog = false },
            confirmButton = {
                TextButton(
                    enabled = text.isNotBlank(),
                    onClick = { showBatchDialog = false; vm.importDoi(text) },
                ) { Text("添加") }
            },
            dismissButton = { TextButton(onClick = { showBatchDialog = false }) { Text("取消") } },
            title = { Text("添加多个 DOI") },
            text = {
                Column {
                    // States the one-per-line format and the 20-DOI limit to the user; the text is
                    // sent as typed.
                    Text(
                        "每行一个 DOI，最多 20 个；先从课题组文献库取 PDF。",
                        fontSize = 13.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.height(8.dp))
                    // minLines = 4 keeps room for several lines, one DOI each.
                    OutlinedTextField(
                        value = text,
                        onValueChange = { text = it },
                        placeholder = { Text("10.xxxx/xxxxx") },
                        minLines = 4,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            },
        )
    }

    // 通过 DOI 添加 对话框
    if (showDoiDialog) {
        // Remembered inside the if, like the batch dialog, so a reopened dialog starts empty.
        var text by remember { mutableStateOf("") }
        // Same flow as the batch dialog but single-line; both call importDoi with the raw text.
        AlertDialog(
            onDismissRequest = { showDoiDialog = false },
            confirmButton = {
                TextButton(
                    enabled = text.isNotBlank(),
                    onClick = { showDoiDialog = false; vm.importDoi(text) },
                ) { Text("添加") }
            },
            dismissButton = { TextButton(onClick = { showDoiDialog = false }) { Text("取消") } },
            title = { Text("通过 DOI 添加") },
            text = {
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    placeholder = { Text("10.xxxx/xxxxx") },
                    singleLine = true,
                )
            },
        )
    }

    // 新建文件夹
    if (folderDialog.value) {
        // Confirm is disabled for blank names; confirmCreateFolder closes the dialog and passes
        // the name as typed, without trimming.
        AlertDialog(
            onDismissRequest = { folderDialog.value = false },
            confirmButton = {
                TextButton(
                    enabled = folderName.value.isNotBlank(),
                    onClick = { confirmCreateFolder(folderDialog, folderName, vm) },
                ) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { folderDialog.value = false }) { Text("取消") } },
            title = { Text("新建文件夹") },
            text = {
                OutlinedTextField(
                    value = folderName.value,
                    onValueChange = { folderName.value = it },
                    singleLine = true,
                )
            },
        )
    }

    // 移动到文件夹：第一项为不归入任何文件夹
    movePaper?.let { paper ->
        AlertDialog(
            onDismissRequest = { movePaper = null },
            confirmButton = { TextButton(onClick = { movePaper = null }) { Text("关闭") } },
            title = { Text("移动到文件夹") },
            text = {
                LazyColumn {
                    // The leading null is the "ungrouped" choice and is passed to move as
                    // a null folder key. With no folders loaded, it is the only entry.
                    items(listOf<WxFolder?>(null) + (state.st?.folders ?: emptyList())) { folder ->
                        Text(
                            folder?.name ?: "未分组",
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // The ungrouped entry passes a null folder id; the dialog
                                    // closes right after, without waiting for the move to finish.
                                    vm.move(paper, folder?.id)
                                    movePaper = null
                                }
                                .padding(vertical = 12.dp),
                        )
                    }
                }
            },
        )
    }

    // 删除论文确认
    pendingDelete?.let { target ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            confirmButton = {
                TextButton(onClick = { vm.delete(target); pendingDelete = null }) { Text("确认删除") }
            },
            dismissButton = { TextButton(onClick = { pendingDelete = null }) { Text("取消") } },
            title = { Text("删除论文") },
            text = { Text("删除「${target.shownTitle}」？批注、笔记、对话记录会一起删除，不能恢复。") },
        )
    }
}

/**
 * Lists the four sort keys as menu items, marking the current one with a check and the others with
 * a full-width space so the labels line up.
 */
@Composable
private fun ColumnScope.SortMenu(
    model: WxLibraryViewModel,
    state: State<WxLibState>,
    expanded: MutableState<Boolean>,
) {
    // The first value of each pair is the key handed to setSort and compared with state sort; the
    // second is only the label.
    listOf(
        "added" to "最近导入",
        "opened" to "最近阅读",
        "year" to "发表年份",
        "title" to "标题",
    ).forEach { (key, label) ->
        val selectSort = remember(model, key) {
            {
                // The overflow menu is closed before the sort changes, so it does not stay open
                // over the reordered list.
                expanded.value = false
                model.setSort(key)
            }
        }
        // Reads state.value inside the text lambda, so the check mark follows the current sort
        // when the menu recomposes.
        DropdownMenuItem(
            text = { Text((if (state.value.sort == key) "✓ " else "　") + label) },
            onClick = selectSort,
        )
    }
}

// Closes the menu, then opens the system picker for PDF documents.
private fun openPdfPicker(
    launcher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    menuExpanded: MutableState<Boolean>,
) {
    // Closes the menu first so it is not left open behind the system picker.
    menuExpanded.value = false
    // Opens the document picker limited to the PDF MIME type; the launcher's own callback receives
    // the chosen document.
    launcher.launch(arrayOf("application/pdf"))
}

/**
 * Emits the scope chips for the folder row: five fixed tabs followed by one chip per folder, each
 * keyed by its scope string.
 */
private fun androidx.compose.foundation.lazy.LazyListScope.FolderItems(
    folders: List<WxFolder>,
    state: State<WxLibState>,
    model: WxLibraryViewModel,
) {
    // Stats may be null before the first load; the total and starred counts are then simply left
    // off the labels.
    val st = state.value.st
    // A starred count of zero or less is dropped, e.g. 0 gives the label without a number and 3
    // gives the label followed by " 3".
    val starred = st?.starred?.takeIf { it > 0 }
    // The empty key is the "all" tab, matching an empty scope; a known total is appended, e.g.
    // total 12 gives that label followed by " 12".
    val tabs = listOf(
        "" to ("全部" + (st?.total?.let { " $it" } ?: "")),
        "recent" to "最近阅读",
        "starred" to ("星标" + (starred?.let { " $it" } ?: "")),
        "unfiled" to "未分类",
        "shared" to "与我共享",
    )
    // Each folder becomes its id as a string paired with an icon, its name and a count when n is
    // positive; e.g. id 7, name "Tox", n 3 gives "7" to "📁 Tox 3", while n null or 0 gives no
    // count.
    val folderEntries = folders.map { folder ->
        folder.id.toString() to "📁 ${folder.name}" +
            (folder.n?.takeIf { it > 0 }?.let { " $it" }.orEmpty())
    }
    // Folder keys are their numeric ids and tab keys are never all digits, so an all-digit key
    // always means a folder and list keys stay distinct. The chip whose key equals the scope is
    // the selected one.
    val chips = tabs + folderEntries
    // Items are keyed by the scope key, so each chip keeps its identity when folders are added or
    // removed.
    items(chips.size, key = ChipItemKeyAt({ (it as Pair<*, *>).first as Any }, chips), contentType = ChipItemContentTypeAt(ChipItemsNullContentType, chips)) { index ->
        ChipItemContent(chips, model, state).run { Content(index) }
    }
}

/**
 * Closes the DOI dialog, then sends the entered text to importDoi.
 */
private fun confirmImportDoi(
    doiDialog: MutableState<Boolean>,
    doi: MutableState<String>,
    model: WxLibraryViewModel,
) {
    // The dialog is closed first so it disappears immediately, whatever the import does.
    doiDialog.value = false
    model.importDoi(doi.value)
}

/**
 * Shared confirm step for the new-folder dialog: close it, then ask the view model to create the
 * folder.
 */
private fun confirmCreateFolder(
    folderDialog: MutableState<Boolean>,
    folderName: MutableState<String>,
    model: WxLibraryViewModel,
) {
    // Closing before the call means a failed create is reported only through the view model, not
    // by keeping the dialog open.
    folderDialog.value = false
    model.createFolder(folderName.value)
}

/**
 * Clears the selected-paper holder, which closes any dialog tied to it, then deletes the paper.
 */
private fun deletePaper(
    paper: WxPaper,
    model: WxLibraryViewModel,
    selected: MutableState<WxPaper?>,
) {
    // The holder is cleared before delete so the dialog goes away even while deletion is still
    // pending.
    selected.value = null
    model.delete(paper)
}

// Draws a single paper as an elevated card with its title, metadata, progress and tags.
@Composable
internal fun PaperCard(
    paper: WxPaper,
    onClick: () -> Unit,
    onLong: () -> Unit,
    onStar: () -> Unit,
) {
    // Tap opens the paper and long-press calls onLong; the star button inside takes its own
    // clicks.
    ElevatedCard(
        Modifier
            .fillMaxWidth()
            .combinedClickable(onClick = onClick, onLongClick = onLong),
        shape = RoundedCornerShape(14.dp),
    ) {
        // The small end padding leaves room for the 36dp star button; the lower rows add their own
        // 10dp end padding.
        Column(Modifier.padding(start = 14.dp, end = 4.dp, top = 12.dp, bottom = 10.dp)) {
            // 标题（最多 3 行）+ 星标（仅自己的文献）
            Row(verticalAlignment = Alignment.Top) {
                // Long titles are cut to three lines with an ellipsis; the weight keeps the star
                // button visible.
                Text(
                    paper.shownTitle,
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f).padding(top = 2.dp),
                )
                // Only the owner can star, so shared papers get no button; starred null counts as
                // not starred.
                if (paper.isOwner) {
                    IconButton(onStar, Modifier.size(36.dp)) {
                        val s = paper.starred == true
                        Icon(
                            if (s) Icons.Filled.Star else Icons.Outlined.StarOutline,
                            if (s) "取消星标" else "加星标",
                            tint = if (s) Color(0xFFE0A800) else MaterialTheme.colorScheme.outline,
                        )
                    }
                }
            }
            // 作者 · 期刊 · 年份
            val authorStr = paper.authors
                ?.take(3)?.joinToString(", ")
                ?.let { if ((paper.authors?.size ?: 0) > 3) "$it 等" else it }
                ?.takeIf { it.isNotBlank() }
            // Authors are cut to the first three with a suffix when more exist, e.g. A, B, C, D
            // gives "A, B, C 等"; blank parts are dropped, so with only a year the line is just
            // that year.
            val meta = listOfNotNull(
                authorStr,
                paper.journal?.takeIf { it.isNotBlank() },
                paper.year?.takeIf { it.isNotBlank() },
            ).joinToString(" · ")
            // With no authors, journal or year the whole line is skipped, not drawn empty.
            if (meta.isNotEmpty()) {
                Text(
                    meta,
                    Modifier.padding(top = 2.dp, end = 10.dp),
                    fontSize = 12.5.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // 进度 · 批注数 · 页数 · 分享者 · [识别中] · 最多两个标签
            Row(
                Modifier.padding(top = 8.dp, end = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Progress is taken as a 0–100 percentage, scaled to 0–1 and clamped; e.g. 42.7
                // gives 0.427 and "42%", 150 gives 100%, and null gives 0, shown as "未读".
                val p = ((paper.progress ?: 0.0) / 100).toFloat().coerceIn(0f, 1f)
                if (p > 0f) {
                    // The progress bar is drawn only for a fraction above zero.
                    LinearProgressIndicator(progress = { p }, Modifier.width(56.dp).height(4.dp))
                    Text("${(p * 100).toInt()}%", fontSize = 11.5.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                } else {
                    Text("未读", fontSize = 11.5.sp,
                        color = MaterialTheme.colorScheme.primary)
                }
                // The annotation count shows only when positive; null counts as zero.
                if ((paper.n_ann ?: 0) > 0) {
                    Text("批注 ${paper.n_ann}", fontSize = 11.5.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // Page count shows only when known and positive.
                paper.pages?.takeIf { it > 0 }?.let {
                    Text("$it 页", fontSize = 11.5.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // Shared papers name their owner; a null owner name leaves just the shared suffix.
                if (!paper.isOwner) {
                    Text("${paper.owner_name ?: ""} 分享", fontSize = 11.5.sp,
                        color = MaterialTheme.colorScheme.tertiary)
                }
                // Any of these three status values marks the paper as still being processed.
                if (paper.status in setOf("pending", "running", "ocr")) {
                    Text("识别中", fontSize = 11.5.sp,
                        color = MaterialTheme.colorScheme.tertiary)
                }
                // The weighted spacer pushes the tags to the end of the row.
                Spacer(Modifier.weight(1f))
                // At most two tags are shown, each on one line, so the row stays a single line.
                paper.tags?.take(2)?.forEach { t ->
                    Surface(shape = RoundedCornerShape(6.dp),
                        color = MaterialTheme.colorScheme.secondaryContainer) {
                        Text(t, fontSize = 11.sp,
                            modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.dp),
                            maxLines = 1)
                    }
                }
            }
        }
    }
}
