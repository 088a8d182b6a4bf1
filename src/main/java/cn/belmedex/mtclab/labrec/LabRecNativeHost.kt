/*
 * Runs the LabRec screens in Compose: a tabbed home with experiments, all files and shared
 * sub-experiments, and in its place, once an integer key is open, the nested experiment host. The
 * open key is kept with rememberSaveable, so it survives recreation. LrHomeViewModel is refreshed
 * on every lifecycle resume and whenever a nested host closes. Tabs 1 and 2 load their data from
 * LaunchedEffect when shown. Search and chip taps write into the view model, whose state flow
 * redraws the lists. The gallery and new-experiment dialogs are drawn after the Scaffold and, on
 * confirm, route into the same open key.
 */
package cn.belmedex.mtclab.labrec

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

private val S = ComposableSingletonsLrScreensKt

/** Kind filters of the files tab: server kind → label. */
private val LR_KINDS = listOf("image" to "图片", "pdf" to "PDF", "doc" to "文档", "other" to "其他")

/**
 * The LabRec module ("实验记录") with its own navigation: the home lists (experiments, all files,
 * shared with me), and over them the nested host of one experiment, shared sub-experiment or PDF
 * (keys as [navigateToKey] reads them). Back from that host's first screen returns to the lists.
 */
@Composable
fun LabRecNativeHost(onBack: () -> Unit, vm: LrHomeViewModel = hiltViewModel()) {
    // null shows the lists; any other value is the key handed to the nested host.
    var open by rememberSaveable { mutableStateOf<Int?>(null) }
    val owner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a new owner gets its own observer; LrObserverDisposable is
    // what the effect returns for disposal.
    DisposableEffect(owner) {
        // Every ON_RESUME, such as coming back from another activity, asks the view model to
        // refresh.
        val observer = LifecycleEventObserver { _, e -> if (e == Lifecycle.Event.ON_RESUME) vm.onResume() }
        owner.lifecycle.addObserver(observer)
        LrObserverDisposable(owner, observer)
    }
    val key = open
    if (key == null) {
        // The home reports the chosen key through this callback, which swaps the host to the
        // nested screen.
        LrHome(vm, onBack) { open = it }
    } else {
        // Closing also refreshes, so the lists pick up changes made while the nested host was
        // open.
        val close = { open = null; vm.onResume() }
        // Registered before the nested NavHost's own, so it only runs when that one has nothing to pop.
        BackHandler(onBack = close)
        S.expNavHostContent(key, close)
    }
}

/** The three home lists, the owner filter and search, and the new-experiment dialog. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun LrHome(vm: LrHomeViewModel, onBack: () -> Unit, onOpen: (Int) -> Unit) {
    val ctx = LocalContext.current
    val state = vm.state.collectAsState()
    // s is the value for this composition; the file list receives the State itself and reads it
    // there.
    val s = state.value
    val toast by vm.toast.collectAsState()
    LaunchedEffect(toast) {
        // null means no message is pending; the effect restarts whenever the toast value changes.
        val t = toast ?: return@LaunchedEffect
        Toast.makeText(ctx, t, Toast.LENGTH_SHORT).show()
        // Clearing after showing lets the same text be shown again later, since an unchanged value
        // would not relaunch the effect.
        vm.toast.value = null
    }
    // Tab 0 is experiments, 1 all files, 2 shared with me; saveable, so the selected tab survives
    // rotation.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // The files and shared lists load when their tab is first shown (the shared one each time).
    LaunchedEffect(tab) {
        // files == null means never loaded, so going back to tab 1 keeps the loaded list, while
        // tab 2 reloads on every selection.
        if (tab == 1 && vm.state.value.files == null) vm.loadFiles()
        if (tab == 2) vm.loadShared()
    }
    var creating by remember { mutableStateOf(false) }
    // Gallery state: the file list plus the start index, or null when closed; plain remember, so
    // it closes on recreation.
    val gal = remember { mutableStateOf<Pair<List<LrFile>, Int>?>(null) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("实验记录") },
                navigationIcon = { IconButton(onClick = onBack, content = S.homeBackIcon) },
            )
        },
        floatingActionButton = {
            if (tab == 0) ExtendedFloatingActionButton(text = S.newExpText, icon = S.newExpAddIcon, onClick = { creating = true })
        },
    ) { pad ->
        Column(modifier = Modifier.fillMaxSize().padding(pad)) {
            PrimaryTabRow(selectedTabIndex = tab) {
                Tab(selected = tab == 0, onClick = { tab = 0 }, text = S.experimentsTabText)
                Tab(selected = tab == 1, onClick = { tab = 1 }, text = S.allFilesTabText)
                // The shared tab adds the count only when it is above zero: 3 gives "共享给我 3",
                // while 0 or missing stats give the bare label.
                Tab(selected = tab == 2, onClick = { tab = 2 }, text = {
                    Text("共享给我" + (s.st?.shared_count?.takeIf { it > 0 }?.let { " $it" } ?: ""))
                })
            }
            // Search and owner chips apply to the experiments and files tabs only.
            if (tab != 2) LrFilterBar(vm, s)
            when (tab) {
                // Experiments open by their own id; shared sub-experiments (the else branch) open
                // by the negated id, e.g. 7 → -7.
                0 -> LrExpList(vm, s) { onOpen(it.id) }
                // Files also get the gallery state and the raw open callback, for opening a file's
                // experiment.
                1 -> LrFileList(vm, state, gal, onOpen)
                else -> LrSharedList(s) { onOpen(-it.id) }
            }
        }
    }
    // A gallery pick closes the gallery first, then opens key 1_000_000_000 + id (file 42 →
    // 1000000042); navigateToKey decides what each key opens.
    gal.value?.let { (files, start) ->
        LrGalleryDialog(vm.repo, files, start, { gal.value = null }) { id -> gal.value = null; onOpen(1_000_000_000 + id) }
    }
    // The dialog starts with no experiment (null); on create it closes and opens the new id only
    // once the view model hands that id back.
    if (creating) {
        LrExpDialog(S.newExpText, null, { creating = false }) { title, start, end, summary ->
            vm.createExp(title, start, end, summary) { id -> creating = false; onOpen(id) }
        }
    }
}

/** Search box and owner chips (我的 / 全部成员 / each member with experiments). */
@Composable
private fun LrFilterBar(vm: LrHomeViewModel, s: LrHomeState) {
    // The field shows s.q and sends each edit to setQuery.
    OutlinedTextField(
        value = s.q, onValueChange = vm::setQuery, singleLine = true,
        placeholder = S.searchPlaceholderText, leadingIcon = S.searchIcon,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
    )
    // The signed-in member is left out of the member chips, as the mine chip covers them; with no
    // stats loaded, owners is empty.
    val me = s.st?.me?.id
    val owners = s.st?.owners.orEmpty().filter { it.id != me }
    LazyRow(contentPadding = PaddingValues(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Owner values are "mine", "all" or a member id as a string (12 → "12"); the chip whose
        // value equals s.owner is selected.
        item { FilterChip(selected = s.owner == "mine", onClick = { vm.setOwner("mine") }, label = S.mineChipText) }
        item { FilterChip(selected = s.owner == "all", onClick = { vm.setOwner("all") }, label = S.allMembersChipText) }
        // Chips are keyed by member id, so they keep their identity as the list changes.
        items(count = owners.size, key = ItemKeyMapping({ u: LrUser -> u.id }, owners)) { i ->
            val u = owners[i]
            // The label joins the name (empty if missing) with u.n after a space when u.n is
            // present.
            FilterChip(
                selected = s.owner == u.id.toString(), onClick = { vm.setOwner(u.id.toString()) },
                label = { Text((u.name ?: "") + (u.n?.let { " $it" } ?: "")) },
            )
        }
    }
}

@Composable
private fun LrExpList(vm: LrHomeViewModel, s: LrHomeState, onExp: (LrExp) -> Unit) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The error line sits above the rows, so earlier results stay visible under it.
        s.error?.let { e -> item { Text(e, color = MaterialTheme.colorScheme.error) } }
        val exps = s.exps
        when {
            // The loading item shows only while nothing is listed; a reload over existing rows
            // keeps them on screen.
            s.loading && exps.isEmpty() -> item(content = S.loadingItem)
            exps.isEmpty() -> item(content = S.noExpsHint)
            else -> items(
                count = exps.size,
                key = ItemKeyMapping({ e: LrExp -> e.id }, exps),
                contentType = ItemContentTypeMapping(ItemDefaultContentType, exps),
            ) { i -> LrExpCardItem(exps, onExp, vm)(this, i) }
        }
    }
}

/**
 * All files, filtered by experiment and kind. A tap opens the gallery; a row's menu button opens
 * the experiment the file belongs to.
 */
@Composable
private fun LrFileList(
    vm: LrHomeViewModel,
    state: State<LrHomeState>,
    gal: androidx.compose.runtime.MutableState<Pair<List<LrFile>, Int>?>,
    onOpen: (Int) -> Unit,
) {
    val s = state.value
    val exps = s.exps
    LazyRow(contentPadding = PaddingValues(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // filesExp null means files of all experiments.
        item { FilterChip(selected = s.filesExp == null, onClick = { vm.setFilesExp(null) }, label = S.allExpsChipText) }
        items(count = exps.size, key = LrExpChipKey({ it.id }, exps), contentType = LrExpChipType(LrExpChipSpan, exps)) { i ->
            LrExpChipItem(exps, vm, state)(this, i)
        }
    }
    LazyRow(contentPadding = PaddingValues(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Kind chips are keyed by LR_KINDS's server kinds; the second element is only the label.
        items(count = LR_KINDS.size, key = LrPairChipKey({ it.first }, LR_KINDS), contentType = LrPairChipType(LrPairChipSpan, LR_KINDS)) { i ->
            LrPairChipItem(LR_KINDS, vm, state)(this, i)
        }
    }
    val files = s.files
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        when {
            // null means not yet loaded, as tab 1 starts that load; this differs from an empty
            // list.
            files == null -> item(content = S.loadingItem)
            files.isEmpty() -> item { EmptyHint("还没有文件", "") }
            else -> items(count = files.size, key = ItemKeyMapping({ f: LrFile -> f.id }, files), contentType = ItemsContentType(NullItemMapping, files)) { i ->
                val f = files[i]
                // A tap opens the gallery at index i of this list; the other action opens the
                // file's experiment only when its path carries an exp_id, else it does nothing.
                LrFileRow(vm.repo, f, true, GalleryOpenClick(files, i, gal)) { f.path?.exp_id?.let(onOpen) }
            }
        }
    }
}

@Composable
private fun LrSharedList(s: LrHomeState, onSub: (LrSub) -> Unit) {
    val shared = s.shared
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        when {
            // null means not loaded yet; the list is reloaded each time tab 2 is shown.
            shared == null -> item(content = S.loadingItem)
            shared.isEmpty() -> item { EmptyHint("还没有共享给你的子实验", "") }
            else -> items(count = shared.size, key = LrSubKey({ it.id }, shared), contentType = LrSubContentType(LrSubSpan, shared)) { i ->
                LrSubItem(shared, onSub)(this, i)
            }
        }
    }
}
