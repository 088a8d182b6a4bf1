/*
 * Shows lab files in a paged full-screen dialog, with pinch zoom on images and caption editing.
 * LrGalleryDialog works on a mutable copy of the files. The caption dialog closes first and then
 * launches saveCaption, which patches the server and, on success, replaces the matching entry in
 * that copy, so the page and bottom bar recompose with the new text. zoomOnPinch runs inside each
 * image page's pointer input and writes a per-file scale that the graphics layer reads. Two
 * nullable states, captionFor and commentsFor, decide whether the caption dialog or the comments
 * sheet is shown over the pager.
 */
package cn.belmedex.mtclab.labrec

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.launch

/**
 * On an error result, only a short toast appears and the list is untouched. On success, the
 * element is replaced by a copy through the list's index setter, which is what lets the snapshot
 * list notify Compose. If the file is no longer in the list, indexOfFirst returns -1 and nothing
 * is written.
 */
internal suspend fun saveCaption(repo: LrRepository, f: LrFile, c: String, list: SnapshotStateList<LrFile>, ctx: Context) {
    when (val pr = repo.patchFile(f.id, mapOf("caption" to c))) {
        is LrResult.Err -> Toast.makeText(ctx, pr.msg, Toast.LENGTH_SHORT).show()
        is LrResult.Ok -> {
            val i = list.indexOfFirst { it.id == f.id }
            if (i >= 0) list[i] = list[i].copy(caption = c)
        }
    }
}

/** 双指缩放到图片上。 */
internal suspend fun AwaitPointerEventScope.zoomOnPinch(scale: MutableFloatState) {
    // The loop has no exit; it ends only when the pointerInput coroutine is cancelled, for example
    // when its key f.id changes or the page leaves composition.
    while (true) {
        val event = awaitPointerEvent()
        val pressed = event.changes.count { it.pressed }
        // Events with fewer than two pressed pointers are skipped without being consumed.
        if (pressed < 2) continue
        val c0 = event.changes[0]; val c1 = event.changes[1]
        val before = (c0.previousPosition - c1.previousPosition).getDistance()
        val now = (c0.position - c1.position).getDistance()
        // Scale is multiplied by the ratio of the current finger distance to the previous one. For
        // example, at scale 2 with fingers moving from 100 to 150 px apart, it becomes 2 × 150 /
        // 100 = 3, and results are clamped to 1..6. A zero previous distance is skipped so the
        // division never runs on it.
        if (before > 0f) {
            scale.floatValue = (scale.floatValue * now / before).coerceIn(1f, 6f)
            // Only events that changed the scale are marked consumed, so other handlers can see
            // the two-finger move was taken.
            event.changes.forEach { it.consume() }
        }
    }
}

/**
 * Full-screen gallery over [files], opened at [start]: images zoom with two fingers; other files
 * show their name and, when the server has a PDF of them, "全文预览" ([onPdf] with the file id).
 * The bar offers the original file and the caption; the badge opens the file's discussion.
 */
@Composable
internal fun LrGalleryDialog(repo: LrRepository, files: List<LrFile>, start: Int, onClose: () -> Unit, onPdf: (Int) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Captions edited here are written into this copy, so the pages show them at once.
    val list = remember(files) { files.toMutableStateList() }
    // The start page is clamped into range: start 9 with 5 files opens page 4. With no files,
    // (−1).coerceAtLeast(0) gives 0..0. The page count is read from the live copy.
    val pager = rememberPagerState(initialPage = start.coerceIn(0, (files.size - 1).coerceAtLeast(0))) { list.size }
    var captionFor by remember { mutableStateOf<LrFile?>(null) }
    var commentsFor by remember { mutableStateOf<LrFile?>(null) }
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(modifier = Modifier.fillMaxSize().background(Color.Black).safeDrawingPadding()) {
            HorizontalPager(state = pager, modifier = Modifier.fillMaxSize()) { page ->
                val f = list[page]
                if (f.isImage) {
                    // Keyed by file id, so a different file on this page starts at 1× instead of
                    // inheriting a zoom.
                    val scale = remember(f.id) { mutableFloatStateOf(1f) }
                    LrImage(
                        repo, f.view ?: f.orig ?: f.thumb,
                        Modifier.fillMaxSize()
                            .pointerInput(f.id) { awaitPointerEventScope { zoomOnPinch(scale) } }
                            .graphicsLayer { scaleX = scale.floatValue; scaleY = scale.floatValue },
                        ContentScale.Fit,
                    )
                } else {
                    Column(
                        modifier = Modifier.fillMaxSize().padding(24.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(f.name, color = Color.White, fontSize = 16.sp)
                        Text(lrSize(f.size), color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp)
                        Spacer(Modifier.height(16.dp))
                        if (f.pdf != null) Button(onClick = { onPdf(f.id) }, content = fullTextButtonContent)
                        else Text("这个文件不能预览", color = Color.White.copy(alpha = 0.7f))
                    }
                }
            }
            // getOrNull yields null when the current page is outside the list, for example when it
            // is empty, and the download and bottom bar are then left out.
            val cur = list.getOrNull(pager.currentPage)
            Row(modifier = Modifier.fillMaxWidth().align(Alignment.TopCenter), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onClose, content = closeIconWhite)
                Text("${pager.currentPage + 1}/${list.size}", color = Color.White, modifier = Modifier.weight(1f))
                // Runs in the dialog's remembered scope, so the work is cancelled if the dialog
                // leaves composition.
                if (cur != null) IconButton(onClick = { scope.launch { lrOpenOriginal(ctx, repo, cur) } }, content = downloadIconWhite)
            }
            if (cur != null) {
                Row(
                    modifier = Modifier.fillMaxWidth().align(Alignment.BottomCenter).background(Color(0x99000000)).padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A null or blank caption falls back to the file name.
                    Text(cur.caption?.takeIf { it.isNotBlank() } ?: cur.name, color = Color.White, fontSize = 14.sp, modifier = Modifier.weight(1f))
                    // Only an explicit false hides editing; a null can_edit counts as editable.
                    if (cur.can_edit != false) IconButton(onClick = { captionFor = cur }, content = editCaptionIcon)
                    Box(modifier = Modifier.size(40.dp).clickable { commentsFor = cur }, contentAlignment = Alignment.Center, content = discussionBadgeContent)
                    // A null count is treated as 0, and the number is shown only when it is
                    // positive.
                    if ((cur.comments ?: 0) > 0) Text("${cur.comments}", color = Color.White, fontSize = 12.sp)
                }
            }
        }
        // The text state is keyed by file id, so editing another file starts from that file's
        // caption. It is trimmed before saving.
        captionFor?.let { f ->
            var text by remember(f.id) { mutableStateOf(f.caption ?: "") }
            // Confirm clears captionFor before launching the save, so the dialog closes at once
            // while the request runs against the captured file f.
            AlertDialog(
                onDismissRequest = { captionFor = null },
                title = ComposableSingletonsLrScreensKt.editCaptionTitle,
                text = { OutlinedTextField(value = text, onValueChange = { text = it }, modifier = Modifier.fillMaxWidth()) },
                confirmButton = {
                    TextButton(onClick = {
                        captionFor = null
                        scope.launch { saveCaption(repo, f, text.trim(), list, ctx) }
                    }, content = ComposableSingletonsLrScreensKt.captionSaveText)
                },
                dismissButton = { TextButton(onClick = { captionFor = null }, content = ComposableSingletonsLrScreensKt.captionCancelText) },
            )
        }
        // The sheet stays while commentsFor is set, and its close callback clears it.
        commentsFor?.let { f -> LrCommentsSheet(repo, f) { commentsFor = null } }
    }
}
