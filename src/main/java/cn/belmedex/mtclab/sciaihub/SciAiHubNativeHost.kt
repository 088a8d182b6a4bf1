/*
 * Hosts a self-contained navigation graph: a home list of the latest papers, a filterable journal
 * list, a per-journal paper list, a search list and a paper detail page. The list screens share
 * SahFilterRow, SahArticleList and the lazy-list footer. These read a SahListViewModel's state
 * flow and call init, refresh, loadMore and setAiOnly on it, while journal data comes from a
 * SahJournalsViewModel. Each of the five screens mirrors its view model's toast flow into a
 * snackbar through SahToast, which clears the flow after showing it. Routes carry only integer
 * ids, and the detail page moves between papers within itself rather than pushing new routes.
 */
package cn.belmedex.mtclab.sciaihub

import android.content.Intent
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
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * SCI AI Hub 原生模块：最新论文（首页）→ 筛选期刊 → 单个期刊的论文；搜索；论文详情。
 * 每个列表页各有自己的 [SahListViewModel]（期刊 / 搜索模式在 init 时定下）。
 */
@Composable
fun SciAiHubNativeHost(onBack: () -> Unit) {
    val nav = rememberNavController()
    // Shared by the home, journal and search screens; each opened paper pushes a paper/{id} entry,
    // so back returns to the list it was opened from.
    val openPaper: (Int) -> Unit = { id -> nav.navigate("paper/$id") }
    // Only home calls the caller's onBack to leave the module; every other screen pops its own
    // entry.
    NavHost(nav, startDestination = "home") {
        composable("home") {
            SahHomeScreen(
                onBack = onBack,
                onSearch = { nav.navigate("search") },
                onJournals = { nav.navigate("journals") },
                onOpen = openPaper,
            )
        }
        composable("journals") {
            SahJournalsScreen(onBack = { nav.popBackStack() }, onJournal = { j -> nav.navigate("journal/${j.id}") })
        }
        // jid is parsed as an int, and a missing argument becomes 0.
        composable("journal/{jid}", arguments = listOf(navArgument("jid") { type = NavType.IntType })) { e ->
            SahJournalScreen(e.arguments?.getInt("jid") ?: 0, onBack = { nav.popBackStack() }, onOpen = openPaper)
        }
        composable("search") {
            SahSearchScreen(onBack = { nav.popBackStack() }, onOpen = openPaper)
        }
        composable("paper/{id}", arguments = listOf(navArgument("id") { type = NavType.IntType })) { e ->
            SahPaperScreen(e.arguments?.getInt("id") ?: 0, onBack = { nav.popBackStack() })
        }
    }
}

/** 把 VM 的 toast 显示成 snackbar，显示完清空。 */
@Composable
private fun SahToast(toast: MutableStateFlow<String?>, host: SnackbarHostState) {
    // StateFlow skips equal values, so posting the same text again while it is still set shows
    // nothing new; clearing to null after each snackbar lets a repeated message show again.
    val t by toast.collectAsState()
    // showSnackbar suspends until the snackbar is dismissed or times out, and null is written only
    // after that. If t changes in the meantime, this effect is cancelled before the write, and the
    // new effect shows the new message instead.
    LaunchedEffect(t) {
        val msg = t ?: return@LaunchedEffect
        host.showSnackbar(msg)
        toast.value = null
    }
}

/** 首页：全部期刊的最新论文；右上角搜索、同步全部期刊（先确认）。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SahHomeScreen(
    onBack: () -> Unit,
    onSearch: () -> Unit,
    onJournals: () -> Unit,
    onOpen: (Int) -> Unit,
    vm: SahListViewModel = hiltViewModel(),
    journalsVm: SahJournalsViewModel = hiltViewModel(),
) {
    // One host serves both view models' toasts; SnackbarHostState shows one snackbar at a time, so
    // a second message waits until the first is dismissed.
    val host = remember { SnackbarHostState() }
    SahToast(vm.toast, host)
    SahToast(journalsVm.toast, host)
    // Keyed on Unit, so this runs once each time the screen enters composition, not on
    // recomposition.
    LaunchedEffect(Unit) { SahHomeInit(vm).run() }
    // Plain remember, so the menu and confirmation flags are lost on a configuration change,
    // unlike the journal filter text, which is saveable.
    var menu by remember { mutableStateOf(false) }
    var confirmSync by remember { mutableStateOf(false) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = SahScreensKt.latestPapersText,
                navigationIcon = { IconButton(onClick = onBack, content = SahScreensKt.backIcon) },
                actions = {
                    IconButton(onClick = onSearch, content = SahScreensKt.searchIcon)
                    Box {
                        IconButton(onClick = { menu = true }, content = SahScreensKt.moreIcon)
                        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                            DropdownMenuItem(
                                text = SahScreensKt.syncAllJournalsText,
                                leadingIcon = SahScreensKt.syncIcon,
                                onClick = { menu = false; confirmSync = true },
                            )
                        }
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(host) },
    ) { pad ->
        Column(Modifier.padding(pad).fillMaxSize()) {
            // The filter chip is passed as lead, so it sits before the AI-only chip.
            SahFilterRow(vm) {
                AssistChip(onClick = onJournals, label = SahScreensKt.filterText, leadingIcon = SahScreensKt.filterIcon)
            }
            SahArticleList(vm, onOpen)
        }
    }
    if (confirmSync) {
        AlertDialog(
            onDismissRequest = { confirmSync = false },
            title = SahScreensKt.syncAllTextInDialog,
            text = SahScreensKt.syncDescriptionText,
            confirmButton = {
                TextButton(onClick = { confirmSync = false; journalsVm.refreshAll() }, content = SahScreensKt.startSyncText)
            },
            dismissButton = { TextButton(onClick = { confirmSync = false }, content = SahScreensKt.cancelText) },
        )
    }
}

/** 筛选期刊：期刊清单，可按刊名过滤；点一本进入它的论文列表。 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterialApi::class)
@Composable
private fun SahJournalsScreen(
    onBack: () -> Unit,
    onJournal: (SahJournal) -> Unit,
    vm: SahJournalsViewModel = hiltViewModel(),
) {
    val journals by vm.journals.collectAsState()
    val loading by vm.loading.collectAsState()
    val error by vm.error.collectAsState()
    val host = remember { SnackbarHostState() }
    SahToast(vm.toast, host)
    // rememberSaveable keeps the typed filter across configuration changes.
    var filter by rememberSaveable { mutableStateOf("") }
    // The pull indicator counts as refreshing only once a list exists, so the first load shows the
    // in-list spinner instead and the two never show together; pulling calls load(true).
    val pull = rememberPullRefreshState(refreshing = loading && journals != null, onRefresh = { vm.load(true) })
    Scaffold(
        topBar = {
            TopAppBar(
                title = SahScreensKt.filterText,
                navigationIcon = { IconButton(onClick = onBack, content = SahScreensKt.backIcon) },
            )
        },
        snackbarHost = { SnackbarHost(host) },
    ) { pad ->
        Column(Modifier.padding(pad).fillMaxSize()) {
            OutlinedTextField(
                value = filter,
                onValueChange = { filter = it },
                singleLine = true,
                leadingIcon = SahScreensKt.filterIcon,
                trailingIcon = {
                    if (filter.isNotEmpty()) IconButton(onClick = { filter = "" }, content = SahScreensKt.clearIcon)
                },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
            )
            Box(Modifier.fillMaxSize().pullRefresh(pull)) {
                val list = journals
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    val err = error
                    // Before any list arrives, the error row with retry appears only once loading
                    // has stopped; while loading, or with no error, the spinner item is shown.
                    if (list == null) {
                        if (err != null && !loading) item { SahErrorRow(err) { vm.load(true) } }
                        else item(content = SahScreensKt.loadingBox)
                    } else {
                        // Matches the trimmed filter anywhere in the title, ignoring case, and a
                        // blank filter keeps every journal. For example, " nat " is trimmed to
                        // "nat" and matches "Nature".
                        val shown = list.filter { filter.isBlank() || it.title.contains(filter.trim(), ignoreCase = true) }
                        // The row renderer is built from the filtered list and called per index
                        // with the item scope, so its indexes must refer to shown, not to the full
                        // list.
                        val row = JournalListItem(shown, onJournal)
                        // Items are keyed by journal id, and JournalListContentType maps every
                        // index to null through the given function.
                        items(
                            count = shown.size,
                            key = { shown[it].id },
                            contentType = JournalListContentType({ null }, shown),
                        ) { i -> row(this, i) }
                        // The no-match note appears whenever the filtered list is empty, which
                        // also covers a server list with no journals at all.
                        if (shown.isEmpty()) item(content = SahScreensKt.noMatchText)
                    }
                }
                // Uses the same condition as the pull state above, so the indicator never appears
                // during the first load.
                PullRefreshIndicator(loading && list != null, pull, Modifier.align(Alignment.TopCenter))
            }
        }
    }
}

/** 单个期刊的论文；右上角「刷新这个期刊」。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SahJournalScreen(
    journalId: Int,
    onBack: () -> Unit,
    onOpen: (Int) -> Unit,
    vm: SahListViewModel = hiltViewModel(),
    journalsVm: SahJournalsViewModel = hiltViewModel(),
) {
    // The title comes from the journals view model and stays blank while its list is null or lacks
    // this id.
    val journals by journalsVm.journals.collectAsState()
    val host = remember { SnackbarHostState() }
    SahToast(vm.toast, host)
    // Puts this screen's view model into journal mode for this id, not search mode, and runs again
    // if journalId changes.
    LaunchedEffect(journalId) { vm.init(journalId, false) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        journals?.firstOrNull { it.id == journalId }?.title ?: "",
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                },
                navigationIcon = { IconButton(onClick = onBack, content = SahScreensKt.backIconDetail) },
                actions = { IconButton(onClick = { vm.refreshJournal() }, content = SahScreensKt.refreshIcon) },
            )
        },
        snackbarHost = { SnackbarHost(host) },
    ) { pad ->
        Column(Modifier.padding(pad).fillMaxSize()) {
            // An empty lead leaves only the AI-only chip.
            SahFilterRow(vm) {}
            SahArticleList(vm, onOpen)
        }
    }
}

/** 搜索：输入停顿后按标题、摘要、作者或 DOI 搜。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SahSearchScreen(
    onBack: () -> Unit,
    onOpen: (Int) -> Unit,
    vm: SahListViewModel = hiltViewModel(),
) {
    val state by vm.state.collectAsState()
    val host = remember { SnackbarHostState() }
    SahToast(vm.toast, host)
    // Puts this screen's view model into search mode with no journal.
    LaunchedEffect(Unit) { vm.init(null, true) }
    // SahSearchQuery is the text-change handler, remembered per view model so that recomposition
    // passes the same instance. The clear button calls it with an empty string, the same path
    // typing takes.
    val onQuery = remember(vm) { SahSearchQuery(vm) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    TextField(
                        value = state.q,
                        onValueChange = onQuery,
                        singleLine = true,
                        placeholder = SahScreensKt.searchHintText,
                        trailingIcon = {
                            if (state.q.isNotEmpty()) IconButton(onClick = { onQuery("") }, content = SahScreensKt.clearIconSearch)
                        },
                        colors = TextFieldDefaults.colors(
                            focusedContainerColor = Color.Transparent,
                            unfocusedContainerColor = Color.Transparent,
                            focusedIndicatorColor = Color.Transparent,
                            unfocusedIndicatorColor = Color.Transparent,
                        ),
                        modifier = Modifier.fillMaxWidth(),
                    )
                },
                navigationIcon = { IconButton(onClick = onBack, content = SahScreensKt.backIconSearch) },
            )
        },
        snackbarHost = { SnackbarHost(host) },
    ) { pad ->
        Column(Modifier.padding(pad).fillMaxSize()) {
            // search = true changes when pull-to-refresh is enabled and which footer items show.
            SahArticleList(vm, onOpen, search = true)
        }
    }
}

/** 列表上方的筛选条：[lead] 之后是「只看有 AI 点评」。 */
@Composable
private fun SahFilterRow(vm: SahListViewModel, lead: @Composable () -> Unit) {
    val state by vm.state.collectAsState()
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        lead()
        FilterChip(
            selected = state.aiOnly,
            onClick = { vm.setAiOnly(!state.aiOnly) },
            label = SahScreensKt.aiOnlyText,
            leadingIcon = SahScreensKt.aiIcon,
        )
    }
}

/** 论文列表：下拉刷新，滚到底自动加载下一页，出错可重试。 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
private fun SahArticleList(vm: SahListViewModel, onOpen: (Int) -> Unit, search: Boolean = false) {
    val s by vm.state.collectAsState()
    // The pull indicator spins only while items are shown; a refresh of an empty list uses the
    // spinner item inside the list instead.
    val pull = rememberPullRefreshState(
        refreshing = s.refreshing && s.items.isNotEmpty(),
        onRefresh = { vm.refresh() },
    )
    // In search mode, pulling stays off until the query has non-blank text, so an empty search
    // cannot be refreshed.
    Box(Modifier.fillMaxSize().pullRefresh(pull, enabled = !search || s.q.isNotBlank())) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (s.items.isEmpty() && s.refreshing) item(content = SahScreensKt.loadingBox)
            // Items are keyed by article id, so ids must be unique within items, because lazy
            // lists reject duplicate keys.
            items(s.items, key = { it.id }) { a -> SahArticleRow(a) { onOpen(a.id) } }
            sahListFooter(s, search, vm)
        }
        PullRefreshIndicator(s.refreshing && s.items.isNotEmpty(), pull, Modifier.align(Alignment.TopCenter))
    }
}

/**
 * Adds at most one footer item, and the first matching case wins: an error row, then a small
 * spinner while loading, then an invisible load trigger, then an end-of-list note. In search mode
 * the end note waits for a non-blank query, so an empty search shows nothing below the list.
 */
private fun LazyListScope.sahListFooter(s: SahListState, search: Boolean, vm: SahListViewModel) {
    val err = s.error
    when {
        err != null -> item {
            // 第一页失败就整页重拉，否则只重试下一页
            SahErrorRow(err) { if (s.items.isEmpty()) vm.refresh() else vm.loadMore() }
        }
        s.loading -> item(content = SahScreensKt.smallLoadingBox)
        // The trigger needs a non-empty list and no refresh in progress, so it never fires during
        // a first-page load. While it stays composed, it runs again only when s.page changes. A
        // load swaps it for the spinner, though, so it starts fresh when it comes back after the
        // load.
        s.hasNext && s.items.isNotEmpty() && !s.refreshing -> item {
            // 滚到底部这一项出现时加载下一页
            LaunchedEffect(s.page) { vm.loadMore() }
            Spacer(Modifier.height(1.dp))
        }
        // The end note also requires no refresh, so it does not flash while a refresh is replacing
        // the list.
        !s.hasNext && !s.refreshing && (!search || s.q.isNotBlank()) -> item(content = SahScreensKt.noMoreText)
    }
}

/**
 * The caller decides what retry does: the journal list reloads, the footer chooses between refresh
 * and the next page, and the detail page reopens the current id.
 */
@Composable
private fun SahErrorRow(msg: String, onRetry: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(msg, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(8.dp))
        OutlinedButton(onClick = onRetry, content = SahScreensKt.retryText)
    }
}

/** 一篇论文：标题、期刊 · 日期、作者、摘要片段；有 AI 点评时带标记。 */
@Composable
private fun SahArticleRow(a: SahArticle, onClick: () -> Unit) {
    // The whole card is clickable and opens the paper by its id.
    ElevatedCard(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
    ) {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
            Text(a.title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold,
                maxLines = 3, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    listOfNotNull(a.journal?.title, sahDate(a.time).ifEmpty { null }).joinToString(" · "),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.primary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                // The AI marker shows only when has_review is exactly true; null counts as no
                // review.
                if (a.has_review == true) {
                    Spacer(Modifier.width(6.dp))
                    SahScreensKt.aiIcon()
                }
            }
            if (!a.authors.isNullOrBlank()) {
                Text(a.authors, style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            if (!a.snippet.isNullOrBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(a.snippet, style = MaterialTheme.typography.bodySmall, maxLines = 3, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/** 论文详情：阅读原文、DOI、复制 DOI、分享、AI 点评（可立即生成）、较新 / 较早一篇。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SahPaperScreen(paperId: Int, onBack: () -> Unit, vm: SahDetailViewModel = hiltViewModel()) {
    val s by vm.state.collectAsState()
    val host = remember { SnackbarHostState() }
    SahToast(vm.toast, host)
    // 较新 / 较早一篇在本页内切换
    var id by rememberSaveable { mutableIntStateOf(paperId) }
    // Each change of id opens that paper in the same view model.
    LaunchedEffect(id) { vm.open(id) }
    val context = LocalContext.current
    val uri = LocalUriHandler.current
    val clipboard = LocalClipboardManager.current
    val a = s.a
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(a?.journal?.title ?: "", maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = { IconButton(onClick = onBack, content = SahScreensKt.backIconPaper) },
                actions = {
                    if (a != null) {
                        IconButton(onClick = {
                            val text = listOfNotNull(a.title, a.link ?: a.doi?.let { "https://doi.org/$it" })
                                .joinToString("\n")
                            val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                                .putExtra(Intent.EXTRA_SUBJECT, a.title).putExtra(Intent.EXTRA_TEXT, text)
                            context.startActivity(Intent.createChooser(send, null))
                        }, content = SahScreensKt.shareIcon)
                    }
                },
            )
        },
        bottomBar = {
            if (a != null) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)) {
                    // prev_id feeds the newer-paper button and next_id the older one. Each is
                    // disabled when its id is null, and a press only sets id, which relaunches the
                    // open effect above.
                    OutlinedButton(onClick = { a.prev_id?.let { id = it } }, enabled = a.prev_id != null,
                        content = SahScreensKt.newerPaperButtonContent)
                    Spacer(Modifier.weight(1f))
                    OutlinedButton(onClick = { a.next_id?.let { id = it } }, enabled = a.next_id != null,
                        content = SahScreensKt.olderPaperButtonContent)
                }
            }
        },
        snackbarHost = { SnackbarHost(host) },
    ) { pad ->
        Box(Modifier.padding(pad).fillMaxSize()) {
            val err = s.error
            // Loading covers everything else. With no article, an error shows with a retry that
            // reopens the current id; with no article and no error, the area stays empty.
            // Otherwise the body is shown.
            when {
                s.loading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                a == null -> if (err != null) {
                    Box(Modifier.align(Alignment.Center)) { SahErrorRow(err) { vm.open(id) } }
                }
                else -> SahPaperBody(
                    a, s.generating,
                    onRead = { link -> uri.openUri(link) },
                    onCopyDoi = { doi ->
                        clipboard.setText(AnnotatedString(doi))
                        vm.toast.value = "已复制 DOI"
                    },
                    onGenerate = { vm.regenerate() },
                )
            }
        }
    }
}

@Composable
private fun SahPaperBody(
    a: SahArticle,
    generating: Boolean,
    onRead: (String) -> Unit,
    onCopyDoi: (String) -> Unit,
    onGenerate: () -> Unit,
) {
    // The padding is applied inside the vertical scroll, so it scrolls with the content.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Text(a.title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
        if (!a.authors.isNullOrBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(a.authors, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        val date = sahDate(a.time)
        if (date.isNotEmpty()) {
            Spacer(Modifier.height(4.dp))
            Text(date, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.outline)
        }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            val link = a.link
            // The read-original chip appears only for a non-blank link.
            if (!link.isNullOrBlank()) {
                AssistChip(onClick = { onRead(link) }, label = SahScreensKt.readOriginalText,
                    trailingIcon = SahScreensKt.openInNewIcon)
            }
            val doi = a.doi
            if (!doi.isNullOrBlank()) {
                // A non-blank DOI adds two chips: one opens its doi.org URL through the same
                // onRead, the other copies the bare DOI.
                AssistChip(onClick = { onRead("https://doi.org/$doi") }, label = SahScreensKt.doiText,
                    leadingIcon = SahScreensKt.linkIcon)
                AssistChip(onClick = { onCopyDoi(doi) }, label = SahScreensKt.copyDoiText,
                    leadingIcon = SahScreensKt.copyIcon)
            }
        }
        Spacer(Modifier.height(12.dp))
        ElevatedCard(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) {
            Column(Modifier.padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    SahScreensKt.aiIcon()
                    Spacer(Modifier.width(6.dp))
                    Text("AI 点评", style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
                    // The generation date shows beside the heading only when ai_generated is a
                    // positive timestamp.
                    val at = sahDate(a.ai_generated)
                    if (at.isNotEmpty()) Text(at, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.outline)
                }
                Spacer(Modifier.height(8.dp))
                val review = a.ai_review
                // A non-blank review replaces the generate button. Without one, any ai_error shows
                // above the button, and while generating is true the button is disabled and its
                // label becomes a small spinner.
                if (!review.isNullOrBlank()) {
                    Text(review, style = MaterialTheme.typography.bodyMedium)
                } else {
                    val aiErr = a.ai_error
                    if (!aiErr.isNullOrBlank()) {
                        Text(aiErr, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
                        Spacer(Modifier.height(8.dp))
                    }
                    Button(onClick = onGenerate, enabled = !generating) {
                        if (generating) CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(16.dp))
                        else SahScreensKt.generateReviewButtonContent(this)
                    }
                }
            }
        }
        // The snippet is used only when summary is null; a blank but non-null summary does not
        // fall back to it, and the section is hidden.
        val abstract = a.summary ?: a.snippet
        if (!abstract.isNullOrBlank()) {
            Spacer(Modifier.height(12.dp))
            HorizontalDivider()
            Spacer(Modifier.height(12.dp))
            Text(abstract, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
