/*
 * Shows the user's saved drafts in a scrollable list, with a back arrow in the top bar, a snackbar
 * for messages and a confirmation dialog before deletion. Data flows one way: the drafts, toast
 * and error flows of BbsDraftsViewModel are collected as state, and user actions go back through
 * model.load and model.delete. A lifecycle observer reloads on each resume except the first. Each
 * toast is cleared on the model once shown, so a later identical message still counts as a change
 * and appears again.
 */
package cn.belmedex.mtclab.ui.screens.bbs

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import cn.belmedex.mtclab.ui.viewmodel.BbsDraftsViewModel

/** 草稿箱：继续编辑、发布、删除（先确认）。回到本页时重新拉取。 */
@Composable
fun BbsDraftsScreen(model: BbsDraftsViewModel) {
    val nav = LocalBbsNav.current
    val colors = bbsColors()
    val drafts by model.drafts.collectAsState()
    val toast by model.toast.collectAsState()
    val error by model.error.collectAsState()
    // Holds the id of the draft awaiting delete confirmation; null means no dialog is open.
    val confirmDel = remember { mutableStateOf<Int?>(null) }
    val snack = remember { SnackbarHostState() }

    // 从编辑页回来时刷新（首次进入已由 view model 的 init 加载）。
    val owner = LocalLifecycleOwner.current
    // Skips the first resume because the view model has already loaded. The flag is saveable, so
    // it stays false when the screen is recreated, and that later resume does reload.
    var first by rememberSaveable { mutableStateOf(true) }
    DisposableEffect(owner, model) {
        val observer = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME) { if (first) first = false else model.load() }
        }
        owner.lifecycle.addObserver(observer)
        BbsDraftsLifecycleDisposable(owner.lifecycle, observer)
    }
    LaunchedEffect(toast) {
        toast?.let { snack.showSnackbar(it); model.toast.value = null }
    }

    Scaffold(
        containerColor = colors.bg,
        snackbarHost = { SnackbarHost(snack) },
        topBar = {
            TopAppBar(
                title = { Text("草稿箱", fontWeight = FontWeight.SemiBold) },
                navigationIcon = { IconButton(onClick = nav.back, content = draftTopBarBackIcon) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = colors.bg),
            )
        },
    ) { pad ->
        val list = drafts
        LazyColumn(Modifier.fillMaxSize().padding(pad), contentPadding = PaddingValues(vertical = 6.dp)) {
            // The error screen appears only when nothing has loaded yet. A null list without an
            // error means loading is still in progress, and an empty list means there are no
            // drafts.
            when {
                list == null && error != null -> item {
                    EmptyState(Icons.Outlined.CloudOff, "加载失败", error.orEmpty(), "重试", model::load)
                }
                list == null -> item(content = draftsLoadingItem)
                list.isEmpty() -> item(content = emptyDraftsItem)
                else -> {
                    val row = BbsDraftsItem(list, colors, nav, model, confirmDel)
                    // Rows are keyed by draft id, so the remaining rows keep their identity when a
                    // draft is deleted.
                    items(list.size, key = { list[it].id }) { i -> row(this, i) }
                }
            }
        }
    }

    // Confirming clears the pending id before deleting, so the dialog closes at once. Dismissing
    // or tapping outside only clears the id.
    confirmDel.value?.let { id ->
        AlertDialog(
            onDismissRequest = { confirmDel.value = null },
            title = deleteDraftQuestionText,
            text = deleteDraftWarningText,
            confirmButton = {
                TextButton(onClick = { confirmDel.value = null; model.delete(id) }, content = deleteDraftTextButtonConfirm)
            },
            dismissButton = { TextButton(onClick = { confirmDel.value = null }, content = cancelTextButton) },
        )
    }
}
