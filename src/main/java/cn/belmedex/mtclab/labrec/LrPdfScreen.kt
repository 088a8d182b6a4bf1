/*
 * Loads a file record by id, then a local PDF for it from the repository, and opens it as a
 * WxPdfDoc off the main thread. The result is shown as a lazily rendered page list, with a spinner
 * while loading and an error text if any step fails. The three remembered states (file, doc, err)
 * are written only by the LaunchedEffect and read by the Scaffold. The top bar gets its title and
 * the open-original action only once the file record has arrived. Pages are rendered at a width
 * bucket derived from the zoom, so zooming re-renders them at a matching resolution.
 */
package cn.belmedex.mtclab.labrec

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import cn.belmedex.mtclab.wenxian.WxPdfDoc
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Full-text preview of file [id]: the server's PDF of it, downloaded once into the cache and shown
 * page by page; two fingers zoom (the pages then scroll sideways too).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LrPdfScreen(id: Int, onBack: () -> Unit, vm: LrExpViewModel = hiltViewModel()) {
    val repo = vm.repo
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val file = remember { mutableStateOf<LrFile?>(null) }
    val doc = remember { mutableStateOf<WxPdfDoc?>(null) }
    val err = remember { mutableStateOf<String?>(null) }
    // Runs again whenever id changes. Each step stops at its first LrResult.Err and puts that
    // message in err, so a failed file lookup never reaches the PDF download, and the file is set
    // before the PDF is fetched so the title can show early.
    LaunchedEffect(id) {
        when (val r = repo.file(id)) {
            is LrResult.Err -> err.value = r.msg
            is LrResult.Ok -> {
                file.value = r.data
                when (val p = repo.pdfFile(r.data)) {
                    is LrResult.Err -> err.value = p.msg
                    is LrResult.Ok -> {
                        // Opening the document runs on Dispatchers.IO. Any exception from the
                        // WxPdfDoc constructor is caught by runCatching and becomes null, which
                        // the next line turns into the fixed could-not-preview message.
                        val d = withContext(Dispatchers.IO) { runCatching { WxPdfDoc(p.data) }.getOrNull() }
                        if (d == null) err.value = "这个文件不能预览" else doc.value = d
                    }
                }
            }
        }
    }
    // LrPdfDocDisposer gets the state holder, not its current value, so the dispose step it
    // returns can see a document that finished loading after this effect started; keyed on Unit,
    // it is set up once and runs when the screen leaves composition.
    DisposableEffect(Unit) { LrPdfDocDisposer(doc) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(file.value?.name ?: "", maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = { IconButton(onClick = onBack, content = ComposableSingletonsLrScreensKt.pdfBackIcon) },
                actions = {
                    file.value?.let { f -> IconButton(onClick = { scope.launch { lrOpenOriginal(ctx, repo, f) } }, content = downloadIcon) }
                },
            )
        },
    ) { pad ->
        val d = doc.value
        Box(modifier = Modifier.fillMaxSize().padding(pad), contentAlignment = Alignment.Center) {
            // A loaded document wins over any error, and the spinner shows only while neither doc
            // nor err is set.
            when {
                d != null -> LrPdfPages(d)
                err.value != null -> Text(err.value ?: "", color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(24.dp))
                else -> CircularProgressIndicator()
            }
        }
    }
}

/** The pages of [doc], each rendered at the shown width (in 256 px steps). */
@Composable
private fun LrPdfPages(doc: WxPdfDoc) {
    // Zoom factor shared by the pinch handler and the layout below; it starts at 1, where each
    // page is exactly as wide as the viewport.
    val scale = remember { mutableFloatStateOf(1f) }
    // The pointer handler is keyed on doc, so its gesture loop restarts for a new document;
    // zoomOnPinch writes the new factor into scale, which recomposes the layout.
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize().background(Color(0xFFE5E7EB))
            .pointerInput(doc) { awaitPointerEventScope { zoomOnPinch(scale) } },
    ) {
        // Above a zoom of 1 the column is wider than the viewport, which is why it sits inside a
        // horizontal scroll.
        val width = maxWidth * scale.floatValue
        // Rounds the pixel width up to the next multiple of 256, capped at 4096, so small zoom
        // changes reuse one render size. For example, 1080 px gives (1080 + 255) / 256 = 5, so
        // 1280; 3780 px gives 3840; 5000 px gives 5120, which is capped to 4096.
        val bucket = with(LocalDensity.current) { ((width.roundToPx() + 255) / 256 * 256).coerceAtMost(4096) }
        LazyColumn(
            modifier = Modifier.fillMaxHeight().horizontalScroll(rememberScrollState()).width(width),
            contentPadding = PaddingValues(vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            items(count = doc.count) { i ->
                val bmp by produceState(doc.anyCached(i), doc, i, bucket) { doc.render(i, bucket)?.let { value = it } }
                // The box gets its height from doc.ratios[i] before any bitmap exists, so the list
                // keeps a stable scroll length while pages render; aspectRatio(1 / r) makes the
                // height r times the width, so r = 1.414 gives a box 1.414 times as tall as it is
                // wide.
                Box(modifier = Modifier.fillMaxWidth().aspectRatio(1f / doc.ratios[i]).background(Color.White)) {
                    bmp?.let { Image(bitmap = it.asImageBitmap(), contentDescription = "第 ${i + 1} 页", modifier = Modifier.fillMaxSize()) }
                }
            }
        }
    }
}
