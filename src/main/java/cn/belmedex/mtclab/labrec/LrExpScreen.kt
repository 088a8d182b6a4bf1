/*
 * Renders one experiment with Compose and runs its dialogs. LrExpScreen asks the view model to
 * open the experiment, collects its state and per-sub upload progress, and lays out a header plus
 * one card per sub-experiment. Cards and menus do not show dialogs themselves: they write into the
 * shared LrExpUi that rememberLrExpUi builds, and LrExpDialogs reads those fields on each
 * composition to show the matching dialog. Files from the camera or the pickers are appended to
 * the staged list, LrStagedDialog stays open while that list is non-empty, and its upload button
 * passes the list to the view model for the sub-experiment in targetSub. Every delete goes through
 * the confirmText/confirmDel pair.
 */
package cn.belmedex.mtclab.labrec

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DateRangePicker
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDateRangePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import androidx.hilt.navigation.compose.hiltViewModel
import cn.belmedex.mtclab.ui.theme.skin.SkinCard
import cn.belmedex.mtclab.ui.theme.skin.SkinLinearProgress
import coil.compose.AsyncImage
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

private val S = ComposableSingletonsLrScreensKt

/**
 * The state an experiment page and a shared sub-experiment page hand to their pieces: the files
 * waiting for upload and where they go, the camera file, the open gallery / share / edit / delete
 * confirmation / file menu, and the three pickers.
 */
internal class LrExpUi(
    val ctx: Context,
    val staged: SnapshotStateList<LrStaged>,
    val targetSub: MutableIntState,
    val camFile: MutableState<File?>,
    val gal: MutableState<Pair<List<LrFile>, Int>?>,
    val shareFor: MutableState<LrSub?>,
    val subEdit: MutableState<LrSub?>,
    val subNew: MutableState<Boolean>,
    val confirmText: MutableState<String?>,
    val confirmDel: MutableState<(() -> Unit)?>,
    val fileMenu: MutableState<LrFile?>,
    val captionFor: MutableState<LrFile?>,
    val takePhoto: ManagedActivityResultLauncher<Uri, Boolean>,
    val pickImages: ManagedActivityResultLauncher<PickVisualMediaRequest, List<@JvmSuppressWildcards Uri>>,
    val pickDocs: ManagedActivityResultLauncher<Array<String>, List<@JvmSuppressWildcards Uri>>,
)

/** Remembers an [LrExpUi]; what the camera and pickers return is staged for upload. */
@Composable
internal fun rememberLrExpUi(): LrExpUi {
    val ctx = LocalContext.current
    /**
     * Unlike targetSub and camFile, the staged list is only remembered, so it does not survive the
     * activity being recreated.
     */
    val staged = remember { mutableStateListOf<LrStaged>() }
    // Saved, because the camera app may take the activity down while it runs.
    val targetSub = rememberSaveable { mutableIntStateOf(0) }
    /**
     * Holds the file the camera writes into, so the TakePicture callback can find it again, even
     * after the activity has been recreated.
     */
    val camFile = rememberSaveable { mutableStateOf<File?>(null) }
    /**
     * The file is staged only when the camera reports success and the file has content; a success
     * with an empty or missing file is dropped.
     */
    val takePhoto = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val f = camFile.value
        if (ok && f != null && f.length() > 0) {
            // The authority is the package name plus ".provider", so it must match a FileProvider
            // declared under that authority; camera shots are always staged as images.
            staged.add(LrStaged(FileProvider.getUriForFile(ctx, ctx.packageName + ".provider", f), f.name, true))
        }
    }
    /**
     * Everything chosen through the visual media picker is staged as an image, named by lrName.
     */
    val pickImages = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { uris ->
        uris.forEach { staged.add(LrStaged(it, lrName(ctx, it), true)) }
    }
    /**
     * A document counts as an image only when the resolver's MIME type starts with "image/"; an
     * unknown type (null) stages it as a plain file.
     */
    val pickDocs = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        uris.forEach { staged.add(LrStaged(it, lrName(ctx, it), ctx.contentResolver.getType(it)?.startsWith("image/") == true)) }
    }
    /**
     * Built once; the eight fresh states are positional and follow the constructor order gal,
     * shareFor, subEdit, subNew (false), confirmText, confirmDel, fileMenu, captionFor, so
     * changing one order means changing the other.
     */
    return remember {
        LrExpUi(
            ctx, staged, targetSub, camFile,
            mutableStateOf(null), mutableStateOf(null), mutableStateOf(null), mutableStateOf(false),
            mutableStateOf(null), mutableStateOf(null), mutableStateOf(null), mutableStateOf(null),
            takePhoto, pickImages, pickDocs,
        )
    }
}

/** Shows the view model's messages as toasts; [after] runs after each one. */
@Composable
internal fun LrToasts(vm: LrExpViewModel, after: (String) -> Unit = {}) {
    val ctx = LocalContext.current
    val toast by vm.toast.collectAsState()
    // The effect is keyed on the message, so it runs once per new value.
    LaunchedEffect(toast) {
        val t = toast ?: return@LaunchedEffect
        Toast.makeText(ctx, t, Toast.LENGTH_SHORT).show()
        // Resetting to null before [after] runs lets the same text arriving later change the value
        // again and show a second toast.
        vm.toast.value = null
        after(t)
    }
}

/** One experiment: its header, its sub-experiments with their files, and every dialog they open. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LrExpScreen(expId: Int, onBack: () -> Unit, onPdf: (Int) -> Unit, vm: LrExpViewModel = hiltViewModel()) {
    // Keyed on expId, so navigating to another experiment opens it again; recomposition alone does
    // not.
    LaunchedEffect(expId) { vm.open(expId) }
    val st by vm.state.collectAsState()
    // Kept as a State rather than a delegate so the cards can pass it down and LrUploadProgress
    // can read its current value.
    val ups = vm.uploading.collectAsState()
    val ui = rememberLrExpUi()
    LrToasts(vm)
    var menu by remember { mutableStateOf(false) }
    var editExp by remember { mutableStateOf(false) }
    val exp = st.exp
    // Every sub's files in list order, with null lists counted as empty; the gallery buttons open
    // it at index 0 and are disabled when it is empty.
    val allFiles = exp?.subs.orEmpty().flatMap { it.files.orEmpty() }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(exp?.title ?: "", maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = { IconButton(onClick = onBack, content = S.expBackIcon) },
                actions = {
                    IconButton(onClick = { ui.gal.value = allFiles to 0 }, enabled = allFiles.isNotEmpty(), content = S.galleryIcon)
                    Box {
                        // The menu stays disabled until the experiment has loaded, because its
                        // entries use exp.
                        IconButton(onClick = { menu = true }, enabled = exp != null, content = S.expMoreIcon)
                        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                            DropdownMenuItem(text = S.editExpText, leadingIcon = S.editExpIcon, onClick = { menu = false; editExp = true })
                            DropdownMenuItem(text = S.newSubText, leadingIcon = S.newSubIcon, onClick = { menu = false; ui.subNew.value = true })
                            // Only stores the question and the action; LrExpDialogs shows the
                            // confirmation and calls deleteExp with onBack only after the user
                            // confirms.
                            DropdownMenuItem(text = S.deleteExpText, leadingIcon = S.deleteExpIcon, onClick = {
                                menu = false
                                ui.confirmText.value = "删除整个实验「${exp?.title ?: ""}」及其中全部文件？"
                                ui.confirmDel.value = { vm.deleteExp(onBack) }
                            })
                        }
                    }
                },
            )
        },
    ) { pad ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(pad),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Before the experiment arrives: a spinner while loading, otherwise the error text, or
            // an empty line when there is no error.
            if (exp == null) {
                if (st.loading) item(content = S.loadingItem)
                else item { Text(st.error ?: "", color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp)) }
            } else {
                item {
                    Column {
                        Text(exp.title, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                        // The date range, then the owner's name after " · "; listOfNotNull drops
                        // the owner part when it has no name.
                        Text(
                            listOfNotNull("${d10(exp.start)} ~ ${d10(exp.end)}", exp.owner?.name).joinToString(" · "),
                            fontSize = 12.5.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Spacer(Modifier.height(6.dp))
                        LrSummary(exp.summary, exp.summary_fmt)
                        Row {
                            TextButton(onClick = { ui.gal.value = allFiles to 0 }, enabled = allFiles.isNotEmpty(), content = S.galleryButtonContent)
                            TextButton(onClick = { ui.subNew.value = true }, content = S.newSubButtonContent)
                        }
                    }
                }
                val subs = exp.subs.orEmpty()
                if (subs.isEmpty()) item(content = S.noSubsHint)
                // Items are keyed by sub id, so a card keeps its own remembered state when subs
                // are added, removed or reordered.
                items(count = subs.size, key = ItemKeyAt({ it.id }, subs), contentType = ItemContentTypeAt({ null }, subs)) { i ->
                    SkinCard(
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        // The card gets the shared launchers, staging state and dialog states of
                        // this page; its result is invoked with the card's own scope.
                        SkinCardContent(
                            subs[i], exp, ui.ctx, ui.takePhoto, ui.pickImages, ui.pickDocs, ui.staged, ui.targetSub, ui.camFile,
                            vm, ui.gal, ui.shareFor, ui.subEdit, ui.confirmText, ui.confirmDel, ups, ui.fileMenu,
                        )(this)
                    }
                }
            }
        }
    }
    // Shown only once the experiment exists; the flag is cleared before saving, so the dialog
    // closes whatever the save does.
    if (editExp && exp != null) {
        LrExpDialog(S.editExpText, exp, { editExp = false }) { title, start, end, summary ->
            editExp = false
            // The summary is always sent with summary_fmt "md".
            vm.saveExp(mapOf("title" to title, "start" to start, "end" to end, "summary" to summary, "summary_fmt" to "md"))
        }
    }
    // Closing the gallery reloads the whole experiment.
    LrExpDialogs(ui, vm, onPdf) { vm.load() }
}

/**
 * The dialogs of an experiment page (also the shared sub-experiment page). [onGalleryClosed] reloads
 * the page, since captions and discussions may have changed in the gallery.
 */
@Composable
internal fun LrExpDialogs(ui: LrExpUi, vm: LrExpViewModel, onPdf: (Int) -> Unit, onGalleryClosed: () -> Unit) {
    // Closing clears gal and then reloads; choosing a PDF also clears gal, but opens the PDF page
    // instead of reloading.
    ui.gal.value?.let { (files, start) ->
        LrGalleryDialog(vm.repo, files, start, { ui.gal.value = null; onGalleryClosed() }) { id -> ui.gal.value = null; onPdf(id) }
    }
    // Clearing the staged list, by dismissing or uploading, is what closes this dialog.
    if (ui.staged.isNotEmpty()) LrStagedDialog(ui, vm)
    val edit = ui.subEdit.value
    // One dialog serves both new and edit; close resets both flags, and saveSub gets a null id for
    // a new sub-experiment.
    if (edit != null || ui.subNew.value) {
        val close = { ui.subEdit.value = null; ui.subNew.value = false }
        LrSubDialog(edit, close) { title, summary ->
            close()
            vm.saveSub(edit?.id, mapOf("title" to title, "summary" to summary, "summary_fmt" to "md"))
        }
    }
    // The dialog closes before the share call, and share gets the ids to add and the ids to remove
    // separately.
    ui.shareFor.value?.let { sub ->
        LrShareDialog(sub, vm.repo, { ui.shareFor.value = null }) { add, remove ->
            ui.shareFor.value = null
            vm.share(sub.id, add, remove)
        }
    }
    // Each action closes the file menu first, so only the dialog it opens next stays on screen.
    ui.fileMenu.value?.let { f ->
        val close = { ui.fileMenu.value = null }
        AlertDialog(
            onDismissRequest = close,
            title = { Text(f.caption?.takeIf { it.isNotBlank() } ?: f.name, maxLines = 2, overflow = TextOverflow.Ellipsis) },
            text = {
                Column {
                    // The full-text entry appears only for files that have a pdf, and it opens
                    // them by file id.
                    if (f.pdf != null) TextButton(onClick = { close(); onPdf(f.id) }, content = fullTextButtonContent)
                    TextButton(onClick = { close(); ui.captionFor.value = f }) { Text("编辑说明") }
                    TextButton(onClick = {
                        close()
                        ui.confirmText.value = "删除「${f.name}」？"
                        ui.confirmDel.value = { vm.deleteFile(f.id) }
                    }, content = S.deleteText)
                }
            },
            confirmButton = { TextButton(onClick = close, content = S.fileMenuCloseText) },
        )
    }
    // The text is remembered per file id, so captioning another file starts from that file's
    // caption; it is saved trimmed.
    ui.captionFor.value?.let { f ->
        var text by remember(f.id) { mutableStateOf(f.caption ?: "") }
        AlertDialog(
            onDismissRequest = { ui.captionFor.value = null },
            title = S.editCaptionTitle,
            text = { OutlinedTextField(value = text, onValueChange = { text = it }, modifier = Modifier.fillMaxWidth()) },
            confirmButton = { TextButton(onClick = { ui.captionFor.value = null; vm.caption(f.id, text.trim()) }, content = S.captionSaveText) },
            dismissButton = { TextButton(onClick = { ui.captionFor.value = null }, content = S.captionCancelText) },
        )
    }
    // The action is read once; close clears both the action and its text before the action runs.
    val del = ui.confirmDel.value
    if (del != null) {
        val close = { ui.confirmDel.value = null; ui.confirmText.value = null }
        AlertDialog(
            onDismissRequest = close,
            title = S.confirmDeleteTitle,
            text = { Text(ui.confirmText.value ?: "") },
            confirmButton = { TextButton(onClick = { close(); del() }, content = S.deleteText) },
            dismissButton = { TextButton(onClick = close, content = S.confirmDeleteCancelText) },
        )
    }
}

/** Files picked for upload: a caption for each, remove any, then upload them to the target sub-experiment. */
@Composable
private fun LrStagedDialog(ui: LrExpUi, vm: LrExpViewModel) {
    val staged = ui.staged
    // Dismissing drops every staged file without uploading any.
    Dialog(onDismissRequest = { staged.clear() }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(modifier = Modifier.fillMaxWidth(0.94f), shape = RoundedCornerShape(16.dp)) {
            Column(modifier = Modifier.padding(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = { staged.clear() }, content = S.stagedCloseIcon)
                    Text("${staged.size} 个文件", modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                    // Sends (uri, caption) pairs to the sub id in targetSub, then clears the list,
                    // which also closes the dialog.
                    Button(onClick = {
                        vm.upload(ui.targetSub.intValue, staged.map { it.uri to it.caption })
                        staged.clear()
                    }, content = S.stagedUploadText)
                }
                LazyColumn(modifier = Modifier.heightIn(max = 480.dp)) {
                    // Rows have no key, so each row's remembered state belongs to an index;
                    // remember(s) below resets the field when a removal moves another file to that
                    // index.
                    items(count = staged.size) { i ->
                        val s = staged[i]
                        Row(modifier = Modifier.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                            // One thumbnail frame shared by image previews and the extension
                            // badge.
                            val thumb = Modifier.size(56.dp).clip(RoundedCornerShape(8.dp)).background(Color(0x1A0F766E))
                            if (s.isImage) {
                                AsyncImage(model = s.uri, contentDescription = null, modifier = thumb, contentScale = androidx.compose.ui.layout.ContentScale.Crop)
                            } else {
                                Box(thumb, contentAlignment = Alignment.Center) {
                                    // The badge is the upper-cased text after the last dot, or
                                    // empty when the name has no dot.
                                    Text(s.name.substringAfterLast('.', "").uppercase(), color = LR_TEAL, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                }
                            }
                            Spacer(Modifier.width(8.dp))
                            Column(modifier = Modifier.weight(1f)) {
                                Text(s.name, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                // The field shows local state, and every edit is also written into
                                // s.caption, the value the upload button reads.
                                var cap by remember(s) { mutableStateOf(s.caption) }
                                OutlinedTextField(value = cap, onValueChange = { cap = it; s.caption = it }, placeholder = { Text("说明") }, modifier = Modifier.fillMaxWidth())
                            }
                            IconButton(onClick = { staged.remove(s) }, content = S.stagedRemoveIcon)
                        }
                    }
                }
            }
        }
    }
}

/** New ([sub] null) or edited sub-experiment: name and optional Markdown note. */
@Composable
private fun LrSubDialog(sub: LrSub?, onDismiss: () -> Unit, onSave: (String, String) -> Unit) {
    // No key is needed here: the dialog leaves the composition when closed, so each opening starts
    // again from sub's values.
    var title by remember { mutableStateOf(sub?.title ?: "") }
    var summary by remember { mutableStateOf(sub?.summary ?: "") }
    // Save stays disabled for a blank name; the name is sent trimmed and the note as typed.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = if (sub == null) S.newSubText else S.editSubText,
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                OutlinedTextField(value = title, onValueChange = { title = it }, label = S.subNameLabel, singleLine = true, modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(value = summary, onValueChange = { summary = it }, label = S.subNoteLabel, minLines = 3, modifier = Modifier.fillMaxWidth())
            }
        },
        confirmButton = { TextButton(onClick = { onSave(title.trim(), summary) }, enabled = title.isNotBlank(), content = S.dialogSaveText) },
        dismissButton = { TextButton(onClick = onDismiss, content = S.subDialogCancelText) },
    )
}

/** Members to share [sub] with (filtered by name); saving sends who was added and who was removed. */
@Composable
private fun LrShareDialog(sub: LrSub, repo: LrRepository, onDismiss: () -> Unit, onSave: (List<Int>, List<Int>) -> Unit) {
    val members = remember { mutableStateOf<List<LrUser>?>(null) }
    // Loads the members once per opening and leaves out the current user; a failed load gives an
    // empty list, so the spinner stops.
    LaunchedEffect(Unit) {
        val r = repo.state()
        members.value = if (r is LrResult.Ok) r.data.members.orEmpty().filter { it.id != r.data.me?.id } else emptyList()
    }
    // The ids shared before editing, taken once; saving compares the selection with them.
    val before = remember { sub.shares.orEmpty().map { it.id } }
    val sel = remember { before.toMutableStateList() }
    var filter by remember { mutableStateOf("") }
    // For example before [1, 2] and a selection of [2, 3]: saving sends add [3] and remove [1],
    // and duplicates in the add list are dropped.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = S.shareDialogTitle,
        text = {
            Column {
                OutlinedTextField(value = filter, onValueChange = { filter = it }, label = S.memberFilterLabel, singleLine = true, modifier = Modifier.fillMaxWidth())
                val all = members.value
                if (all == null) {
                    CircularProgressIndicator(modifier = Modifier.padding(16.dp))
                } else {
                    // Case-insensitive substring match on the trimmed filter; a member without a
                    // name counts as "" and matches only an empty filter.
                    val users: List<Any?> = all.filter { (it.name ?: "").contains(filter.trim(), ignoreCase = true) }
                    LazyColumn(modifier = Modifier.heightIn(max = 360.dp)) {
                        items(
                            count = users.size,
                            key = ItemKeyMapping({ u: Any? -> (u as LrUser).id }, users),
                            contentType = ItemsContentType(LrShareDialogNullKey, users),
                        ) { UserRowContent(users, sel)(this, it) }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = { onSave(sel.filter { it !in before }.distinct(), before.filter { it !in sel }) }, content = S.dialogSaveText) },
        dismissButton = { TextButton(onClick = onDismiss, content = S.subDialogCancelText) },
    )
}

/**
 * A getter, so each read builds a new formatter; it uses UTC because the date range picker's
 * millis stand for UTC midnights, while lrToday formats in the local zone.
 */
private val dayFmt get() = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

/** Today as yyyy-MM-dd (local date). */
internal fun lrToday(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

/**
 * New ([exp] null) or edited experiment: 实验主题, the date range (选择日期) and 内容简述 (Markdown).
 * [onSave] gets title, start, end and summary.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun LrExpDialog(
    heading: @Composable () -> Unit,
    exp: LrExp?,
    onDismiss: () -> Unit,
    onSave: (String, String, String, String) -> Unit,
) {
    var title by remember { mutableStateOf(exp?.title ?: "") }
    // A new experiment starts with today for both ends; an existing one shows its dates passed
    // through d10.
    var start by remember { mutableStateOf(exp?.start?.let { d10(it) } ?: lrToday()) }
    var end by remember { mutableStateOf(exp?.end?.let { d10(it) } ?: lrToday()) }
    var summary by remember { mutableStateOf(exp?.summary ?: "") }
    var picking by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = heading,
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                OutlinedTextField(value = title, onValueChange = { title = it }, label = S.expTitleLabel, singleLine = true, modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(8.dp))
                // Read-only: the range changes only through the picker opened from the trailing
                // icon.
                OutlinedTextField(
                    value = "$start ~ $end", onValueChange = {}, readOnly = true, singleLine = true,
                    trailingIcon = { IconButton(onClick = { picking = true }, content = S.pickDateIcon) },
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(value = summary, onValueChange = { summary = it }, label = S.expSummaryLabel, minLines = 3, modifier = Modifier.fillMaxWidth())
            }
        },
        confirmButton = { TextButton(onClick = { onSave(title.trim(), start, end, summary) }, enabled = title.isNotBlank(), content = S.dialogSaveText) },
        dismissButton = { TextButton(onClick = onDismiss, content = S.expDialogCancelText) },
    )
    if (picking) {
        val f = dayFmt
        // The picker state is created each time the picker opens, from the current text; a date
        // that fails to parse leaves that end unselected.
        val range = rememberDateRangePickerState(
            initialSelectedStartDateMillis = runCatching { f.parse(start)?.time }.getOrNull(),
            initialSelectedEndDateMillis = runCatching { f.parse(end)?.time }.getOrNull(),
        )
        DatePickerDialog(
            onDismissRequest = { picking = false },
            confirmButton = {
                TextButton(onClick = {
                    range.selectedStartDateMillis?.let { s ->
                        start = f.format(Date(s))
                        // With only a start picked, the end becomes the same day; with no start
                        // picked, both dates stay as they were.
                        end = f.format(Date(range.selectedEndDateMillis ?: s))
                    }
                    picking = false
                }) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { picking = false }, content = S.datePickerCancelText) },
        ) {
            DateRangePicker(state = range, modifier = Modifier.weight(1f))
        }
    }
}

/** Upload progress of sub-experiment [subId] ("正在上传 i/n · p%"), when one runs. */
@Composable
internal fun LrUploadProgress(ups: State<Map<Int, String>>, subId: Int) {
    // Draws nothing when no upload runs for this sub.
    val text = ups.value[subId] ?: return
    Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp)) {
        Text(text, fontSize = 12.5.sp)
        Spacer(Modifier.height(6.dp))
        // The bar value comes from the first "<digits>%" in the text, so "正在上传 2/5 · 40%" gives
        // 0.4; text without a percentage passes null.
        SkinLinearProgress(Regex("(\\d+)%").find(text)?.groupValues?.get(1)?.toFloatOrNull()?.div(100f), Modifier.fillMaxWidth())
    }
}
