package cn.belmedex.mtclab.wenxian

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.SheetState
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Bottom sheet content: a tab row for the panels and the selected panel below it.
@Composable
private fun ColumnScope.modalSheetContent(
    panel: Panel,
    scope: CoroutineScope,
    sheetState: SheetState,
    listState: LazyListState,
    model: WxReaderViewModel,
    prefs: SharedPreferences?,
    panelState: MutableState<Panel>,
    readerState: State<WxReaderState>,
    targetState: MutableState<Int?>,
    annState: MutableState<WxAnn?>,
    pageState: MutableState<Int?>
) {
    fun selectPanel(next: Panel) {
        panelState.value = next
    }

    // The sheet is hidden before scrolling, and the anchor is set only after scrollToItem returns.
    // The page number is used directly as the list item index.
    fun jumpToPage(page: Int, anchorId: Int?) {
        scope.launch {
            sheetState.hide()
            panelState.value = Panel.AI
            listState.scrollToItem(page)
            targetState.value = anchorId
        }
    }

    Column(
        modifier = Modifier
            .fillMaxHeight(0.92f)
            .imePadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The selected index is the enum ordinal, so the tab order must match the order of
        // Panel.entries.
        TabRow(selectedTabIndex = panel.ordinal) {
            Panel.entries.forEach { item ->
                Tab(
                    selected = panel == item,
                    onClick = { selectPanel(item) },
                    text = {
                        Text(
                            item.label +
                                if (item == Panel.ANN && readerState.value.anns.isNotEmpty()) " ${readerState.value.anns.size}" else ""
                        )
                    }
                )
            }
        }

        when (panel) {
            Panel.AI -> AiPanel(
                model,
                readerState.value,
                { page -> jumpToPage(page, null) }
            )
            Panel.ANN -> AnnListPanel(
                readerState.value.anns,
                prefs!!,
                { ann -> jumpToPage(ann.page, ann.id) },
                { page -> jumpToPage(page, null) },
                { ann -> annState.value = ann }
            )
            Panel.NOTE -> NotesPanel(
                model,
                readerState.value,
                pageState.value,
                { value -> pageState.value = value },
                { page -> jumpToPage(page, null) }
            )
        }
    }
}

private fun sendAnnToAi(
    model: WxReaderViewModel,
    ann: WxAnn,
    annState: MutableState<WxAnn?>,
    panelState: MutableState<Panel>
) {
    annState.value = null
    // The annotation's text is used when it is not blank. Otherwise its comment is used, or an
    // empty string if there is none.
    model.pending = WxPending(
        ann.text?.takeIf { it.isNotBlank() } ?: ann.comment.orEmpty(),
        ann.page
    )
    panelState.value = Panel.AI
}

private fun appendAnnToNote(
    model: WxReaderViewModel,
    ann: WxAnn,
    annState: MutableState<WxAnn?>
) {
    annState.value = null
    // Falls back to the kind label when the text is blank, or an empty string if the kind has no
    // label.
    val content = ann.text?.takeIf { it.isNotBlank() } ?: WX_KIND_CN[ann.kind].orEmpty()
    // Newlines are flattened so the quote stays on the single "> " line.
    val refer = content.replace("\n", " ")
    val page = ann.page
    val comment = ann.comment?.takeIf { it.isNotBlank() }?.let { "\n\n$it" } ?: ""
    // For example, text "a\nb" on page 3 with comment "c" gives "> a b 【p.3】\n\nc".
    model.appendToNote("> $refer 【p.$page】$comment", "学习笔记")
}
