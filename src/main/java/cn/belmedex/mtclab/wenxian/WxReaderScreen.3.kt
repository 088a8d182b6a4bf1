package cn.belmedex.mtclab.wenxian

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
    Box(Modifier.padding(pad).fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The error replaces the content only while no document is loaded. An error after the
        // document opens leaves the pages visible.
        if (readerStateOf(readerState).error != null && doc == null) {
            Text(
                readerStateOf(readerState).error.orEmpty(),
                modifier = Modifier.align(Alignment.Center).padding(24.dp),
                color = MaterialTheme.colorScheme.error
            )
            return@Box
        }
        if (doc == null) {
            Column(Modifier.align(Alignment.Center), verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator()
                Spacer(Modifier.height(10.dp))
                // Progress is a fraction, so 0.425 shows as 42% because toInt truncates. At zero
                // the text says it is opening.
                Text(if (readerStateOf(readerState).progress > 0f)
                    "正在下载 PDF ${(readerStateOf(readerState).progress * 100).toInt()}%" else "正在打开",
                    fontSize = 13.sp)
            }
            return@Box
        }
        // When not annotating, the pages always get READ as the tool. The stroke callback below
        // still reads the selected tool, so it only acts on rectangles the page view reports.
        WxPdfPages(doc, readerStateOf(readerState).anns,
            if (annotating) selectedTool(toolState) else WxTool.READ,
            listState, zoomOf(zoom), { setZoom(zoom, it) }, { setPendingAnn(pendingAnn, it) },
            { i, r ->
                when (selectedTool(toolState)) {
                    WxTool.HIGHLIGHT -> model.addAnn("highlight", selectedColor(colorState), i, r)
                    WxTool.UNDERLINE -> model.addAnn("underline", selectedColor(colorState), i, r)
                    // Only rectangles pass a trailing callback, and whatever it receives becomes
                    // the pending annotation.
                    WxTool.RECT -> model.addAnn("rect", selectedColor(colorState), i, r) {
                        setPendingAnn(pendingAnn, it)
                    }
                    // A note is not stored yet. The page index and rectangle wait as the note
                    // target until saveNoteAnn adds them with the note text.
                    WxTool.NOTE -> setNoteTarget(noteTarget, i to r)
                    else -> Unit
                }
            }, pageIndex(pageState))

        // 页码小气泡
        Surface(
            Modifier.align(Alignment.BottomEnd).padding(12.dp).clickable {
                setPanelVisible(panelVisible, true)
            },
            shape = RoundedCornerShape(50),
            color = MaterialTheme.colorScheme.inverseSurface.copy(alpha = 0.78f)
        ) {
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
    // The target is cleared before addAnn runs, so it stays cleared even if adding fails.
    setNoteTarget(state, null)
    model.addAnn("note", selectedColor(colorState), i, fs, stringValue(noteState))
}

private fun deleteAnnAndClear(model: WxReaderViewModel, ann: WxAnn, state: MutableState<WxAnn?>) {
    // The pending annotation is cleared before the delete, for the same reason.
    setPendingAnn(state, null)
    model.deleteAnn(ann)
}
