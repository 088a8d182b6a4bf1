/*
 * Shows a sub-experiment loaded by id: a header line with owner, experiment title and date, then
 * its summary, upload progress and a list of its files. A remembered reload counter ties the parts
 * together: the load effect is keyed on it, and LrToasts and LrExpDialogs are each handed a lambda
 * that increments it. The gallery button appears for any loaded record, while the upload and more
 * menus appear only when can_edit is true. Dialog, picker and menu state live in the shared ui
 * holder from rememberLrExpUi, which the menus, file rows and LrExpDialogs all read and write.
 */
package cn.belmedex.mtclab.labrec

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import cn.belmedex.mtclab.ui.theme.skin.LocalSkinTokens

/**
 * A sub-experiment someone shared with me (`subs/{id}/`): where it lies, its note and files. When it
 * may be edited, photos and files can be added to it and the menu edits, shares or deletes it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LrSharedSubScreen(id: Int, onBack: () -> Unit, onPdf: (Int) -> Unit, vm: LrExpViewModel = hiltViewModel()) {
    val sub = remember { mutableStateOf<LrSub?>(null) }
    val err = remember { mutableStateOf<String?>(null) }
    // Bumped after every change the view model reports, to load the sub-experiment again.
    val reload = remember { mutableIntStateOf(0) }
    // Reloads when id changes or reload is bumped; a success also clears any earlier error.
    LaunchedEffect(id, reload.intValue) {
        // An error leaves the page only when a record was already shown and reload has been bumped
        // at least once. On the first load the message is shown instead, so any failed reload of a
        // shown record, whatever its cause, ends in onBack.
        when (val r = vm.repo.sub(id)) {
            is LrResult.Ok -> { sub.value = r.data; err.value = null }
            // Gone after "删除": leave the page.
            is LrResult.Err -> if (sub.value != null && reload.intValue > 0) onBack() else err.value = r.msg
        }
    }
    // LrToasts gets the reload bump as its callback.
    LrToasts(vm) { reload.intValue++ }
    // Upload progress is collected here as State and handed on whole; LrUploadProgress gets the
    // current sub-experiment id alongside it.
    val ups = vm.uploading.collectAsState()
    val ui = rememberLrExpUi()
    val more = remember { mutableStateOf(false) }
    val upMenu = remember { mutableStateOf(false) }
    val s = sub.value
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(s?.title ?: "", maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = { IconButton(onClick = onBack, content = backIcon) },
                actions = {
                    if (s != null) {
                        // The gallery button is shown to every viewer of a loaded record, editable
                        // or not.
                        IconButton(onClick = MoreGallery(s, more, ui.gal), content = ComposableSingletonsLrScreensKt.galleryIcon)
                        // Comparing with true treats a null can_edit as not editable, which hides
                        // both the upload and the more menus.
                        if (s.can_edit == true) {
                            // Each Box anchors its DropdownMenu to the button inside it.
                            Box {
                                IconButton(onClick = UpMenuOpen(upMenu), content = ComposableSingletonsLrScreensKt.uploadIcon)
                                DropdownMenu(expanded = upMenu.value, onDismissRequest = UpMenuClose(upMenu)) {
                                    // The menu items take the camera, image and document launchers
                                    // plus the staging and target state from ui, and the upMenu
                                    // flag so they can close the menu.
                                    LrExpMenuItems(s, ui.ctx, ui.takePhoto, ui.pickImages, ui.pickDocs, ui.staged, upMenu, ui.targetSub, ui.camFile)
                                }
                            }
                            Box {
                                IconButton(onClick = MoreOpen(more), content = ComposableSingletonsLrScreensKt.subMoreIcon)
                                DropdownMenu(expanded = more.value, onDismissRequest = MoreClose(more)) {
                                    // SubMenuColumn returns a composable block, which is invoked
                                    // here with the menu's own column scope as its receiver.
                                    SubMenuColumn(s, vm, more, ui.gal, ui.shareFor, ui.subEdit, ui.confirmText, ui.confirmDel)(this)
                                }
                            }
                        }
                    }
                },
            )
        },
    ) { pad ->
        LazyColumn(modifier = Modifier.fillMaxSize().padding(pad)) {
            // Until a record arrives, the list holds a single item: the loading item while err is
            // null, otherwise the error text.
            if (s == null) {
                val e = err.value
                if (e == null) item(content = ComposableSingletonsLrScreensKt.loadingItem)
                else item { Text(e, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp)) }
            } else {
                item {
                    Column(modifier = Modifier.padding(14.dp)) {
                        Text(
                            listOfNotNull(s.exp?.owner?.name, s.exp?.title, s.date?.let { d10(it) }).joinToString(" · "),
                            fontSize = 12.5.sp, color = LR_TEAL,
                        )
                        Spacer(Modifier.height(6.dp))
                        LrSummary(s.summary, s.summary_fmt)
                    }
                }
                // The progress row sits between the summary and the files.
                item { LrUploadProgress(ups, s.id) }
                val files = s.files.orEmpty()
                // With no files the hint is shown and the items call below adds nothing, since its
                // count is zero.
                if (files.isEmpty()) item { EmptyHint("还没有文件", "") }
                // Rows are keyed by file id, so a reload that reorders files keeps each row's
                // state with its file.
                items(count = files.size, key = ItemKeyMapping({ f: LrFile -> f.id }, files)) { k ->
                    LrFileRow(vm.repo, files[k], false, GalleryOpenClick(files, k, ui.gal), FileMenuOpenClick(files[k], ui.fileMenu))
                    // Dividers go only between rows, never after the last one, and are indented by
                    // 88 dp from the start.
                    if (k < files.size - 1) HorizontalDivider(modifier = Modifier.padding(start = 88.dp), color = LocalSkinTokens.current.rule)
                }
            }
        }
    }
    // LrExpDialogs sits outside the Scaffold, reading the same ui holder; it gets onPdf for
    // opening previews and the reload bump for changes it makes.
    LrExpDialogs(ui, vm, onPdf) { reload.intValue++ }
}
