/*
 * Builds Compose pieces for the reader: the AI chat list, the notes directory, a two-option
 * preview/edit toggle and the save and delete steps of the note detail view. The chat list draws
 * each entry of readerState.msgs by role, shows a spinner while an assistant answer is still
 * empty, rewrites page markers into links and offers retry through the view model. The notes
 * directory sorts and filters notes locally and hands header and row drawing to noteDirItem and
 * NoteDirItemContent. Note edits are compared against a remembered (title, body) pair, so saveNote
 * is only called for real changes before navigating back. The many small helpers only read or
 * assign a state's value.
 */
package cn.belmedex.mtclab.wenxian

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.belmedex.mtclab.ui.components.MarkdownText
import androidx.compose.foundation.layout.height
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import java.time.Instant
import java.time.OffsetDateTime
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color

/** AI 面板的对话列表（AiPanel 里、输入框上方那一块）；listState 由 AiPanel 持有，用来跟随最新回答。 */
@Composable
internal fun aiPanelProvidedContent(
    listState: LazyListState,
    readerState: WxReaderState,
    model: WxReaderViewModel,
) {
    // Wraps the list in a Surface so the chat area gets the theme's surface background behind the
    // bubbles.
    Surface {
        // Uses the caller's listState instead of creating one, so the owner can scroll this list
        // to the newest message.
        LazyColumn(
            state = listState,
            contentPadding = PaddingValues(14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Items are keyed by position only, and idx is needed later to tell whether this is
            // the last message.
            items(count = readerState.msgs.size) { idx ->
                val msg = readerState.msgs[idx]
                // Only the exact role "user" is drawn right-aligned; every other role falls
                // through to the assistant bubble.
                if (msg.role == "user") {
                    Column(
                        Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.End
                    ) {
                        // A quote line appears only for a non-blank quote, with the page appended
                        // when present; quote "abc" on page 3 shows as 「abc」 p.3, and with no page
                        // just 「abc」.
                        msg.quote?.takeIf { it.isNotBlank() }?.let { q ->
                            val loc = msg.page?.let { " p.$it" }.orEmpty()
                            Text(
                                "「$q」$loc",
                                fontSize = 12.sp,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.padding(bottom = 2.dp)
                            )
                        }
                        // Corner radii run top-start, top-end, bottom-end, bottom-start, so the
                        // sharp 4dp corner sits at the top-end, next to the right edge; the
                        // assistant bubble mirrors it at the top-start.
                        Surface(
                            color = MaterialTheme.colorScheme.primaryContainer,
                            shape = RoundedCornerShape(14.dp, 4.dp, 14.dp, 14.dp),
                        ) {
                            Text(
                                msg.content,
                                Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                                fontSize = 14.sp
                            )
                        }
                    }
                } else {
                    // assistant 气泡：浅色背景
                    Surface(
                        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f),
                        shape = RoundedCornerShape(4.dp, 14.dp, 14.dp, 14.dp),
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Column(Modifier.padding(12.dp)) {
                            when {
                                // An empty answer is treated as still pending: a spinner plus the
                                // reader's status text, falling back to 正在思考 when status is empty.
                                msg.content.isEmpty() -> Row(verticalAlignment = Alignment.CenterVertically) {
                                    // 空内容：显示状态文本与转圈
                                    CircularProgressIndicator(
                                        Modifier.size(14.dp),
                                        strokeWidth = 2.dp
                                    )
                                    // Fixed gap between the spinner and the status text.
                                    Spacer(Modifier.width(8.dp))
                                    Text(
                                        readerState.status.ifEmpty { "正在思考" },
                                        fontSize = 13.sp,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant
                                    )
                                }

                                else -> {
                                    // The regex accepts an optional dot and spaces after p, so
                                    // 【p.3】, 【p3】 and 【p. 12】 all become links; 【p. 12】 turns into
                                    // [p.12](wxpage:12). Markers without digits are left
                                    // unchanged.
                                    MarkdownText(
                                        // 【p.3】→[p.3](wxpage:3)
                                        text = msg.content.replace(Regex("【p\\.?\\s*(\\d+)】")) { "[p.${it.groupValues[1]}](wxpage:${it.groupValues[1]})" },
                                    )
                                    // Retry is hidden in two cases: for the last message while
                                    // busy is true, and for any answer starting with ⚠. With 4
                                    // messages and busy set, idx 3 has no button but idx 1 keeps
                                    // its button.
                                    if (!(readerState.busy && idx == (readerState.msgs.size - 1)) && !msg.content.startsWith(
                                            "⚠"
                                        )
                                    ) {
                                        Row(
                                            Modifier.padding(top = 4.dp),
                                            horizontalArrangement = Arrangement.Start,
                                            verticalAlignment = Alignment.Top,
                                        ) {
                                            // Passes the assistant message itself, so the view
                                            // model decides what to resend for it.
                                            TextButton(
                                                onClick = { model.retry(msg) },
                                                contentPadding = PaddingValues(
                                                    horizontal = 8.dp,
                                                    vertical = 0.dp
                                                )
                                            ) { Text("重试", fontSize = 11.sp) }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
internal fun NoteDir(model: WxReaderViewModel, state: WxReaderState, list: List<WxNote>, onOpen: (Int) -> Unit) {
    // rememberSaveable keeps the search text across configuration changes, while plain remember
    // values are reset.
    var filter by rememberSaveable { mutableStateOf("") }
    var showFilter by remember { mutableStateOf(false) }
    // 「生成笔记」模板菜单是否展开
    val genMenu = remember { mutableStateOf(false) }
    // 按更新时间倒序；无法解析的时间视为最早
    val sorted = list.sortedByDescending { runCatching { OffsetDateTime.parse(it.updated).toInstant() }.getOrNull() ?: Instant.EPOCH }
    // The match is on title, plain(body) and author joined by single spaces, and the query is
    // trimmed and case-insensitive; " Smith " matches author "smith", and a missing author counts
    // as an empty string.
    val filtered = if (filter.isBlank()) sorted else sorted.filter { (it.title + " " + plain(it.body) + " " + (it.author ?: "")).contains(filter.trim(), ignoreCase = true) }
    LazyColumn(contentPadding = PaddingValues(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The header row gets the full, unfiltered list and the menu state, so it does not depend
        // on the current search.
        noteDirItem(model, list, state, genMenu, onOpen)
        // 生成新笔记 loading
        state.genNote?.let { g -> item { Row(verticalAlignment = Alignment.CenterVertically) { CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp); Spacer(Modifier.width(8.dp)); Text(g, fontSize = 13.sp) } } }
        // 笔记多于 5 条时提供搜索框
        if (list.size > 5) {
            // The search field is only added when there are more than 5 notes; with exactly 5 none
            // is shown.
            item { OutlinedTextField(filter, { filter = it }, Modifier.fillMaxWidth(), placeholder = { Text("🔍 搜索笔记标题 / 作者 / 正文") }, leadingIcon = { Text("🔍", fontSize = 18.sp) }, singleLine = true) }
        }
        // The two empty hints never both appear: an empty book shows the how-to text, while a
        // non-empty book whose filter matches nothing shows 没有匹配的笔记. In both cases the items call
        // below adds no rows.
        if (list.isEmpty()) item { Column(Modifier.padding(28.dp)) { Text("📓", fontSize = 36.sp); Text("这本书还没有笔记。\n在「原文」里选中文字 → 气泡「写笔记」，或回到阅读器 AI 面板用「生成笔记」。", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp) } }
        else if (filtered.isEmpty()) item { Column(Modifier.padding(28.dp)) { Text("🔍", fontSize = 30.sp); Text("没有匹配的笔记。", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp) } }
        // Keys are note ids, so ids must be unique within the list or LazyColumn throws.
        items(filtered.size, key = { filtered[it].id }, contentType = NoteDirItemContentType(NoteDirDefaultContentType, filtered)) { i -> NoteDirItemContent(filtered, { onOpen(it.id) })(this, i)
        }
    }
}

// Two-option preview/edit toggle drawn as an outlined, rounded row of clickable labels.
@Composable
internal fun SingleChoiceSegmentedButtonRowCompat(edit: Boolean, onChange: (Boolean) -> Unit) {
    // Clipping and border share the same 8dp shape, so a selected label's background stays inside
    // the rounded outline.
    Row(Modifier.clip(RoundedCornerShape(8.dp)).border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(8.dp))) {
        // false maps to 预览 and true to 编辑. The label equal to edit is highlighted, and a click
        // always reports its own value, even when that option is already selected.
        listOf(false to "预览", true to "编辑").forEach { (v, label) ->
            Text(label, color = if (edit == v) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
                modifier = Modifier.background(if (edit == v) MaterialTheme.colorScheme.primaryContainer else Color.Transparent)
                    .clickable { onChange(v) }.padding(horizontal = 12.dp, vertical = 6.dp))
        }
    }
}

/**
 * This helper and the similar ones below only read or assign .value. They add no checks, copying
 * or side effects beyond the state write itself.
 */
private fun readNoteBody(state: MutableState<String>): String {
    return (state).value;
}

private fun readNoteTitle(state: MutableState<String>): String {
    return (state).value;
}

private fun readNoteSavedFlag(state: MutableState<Boolean>): Boolean {
    return (state).value;
}

private fun writeNoteSavedFlag(state: MutableState<Boolean>, value: Boolean) {
    (state).value = value;
}

private fun readNoteSavedPair(
    state: MutableState<Pair<String, String>>
): Pair<String, String> {
    return (state).value;
}

private fun readDeleteFlag(state: MutableState<Boolean>): Boolean {
    return (state).value;
}

private fun writeDeleteFlag(state: MutableState<Boolean>, value: Boolean) {
    (state).value = value;
}

private fun readNoteInnerFlag(state: MutableState<Boolean>): Boolean {
    return (state).value;
}

private fun writeNoteInnerFlag(state: MutableState<Boolean>, value: Boolean) {
    (state).value = value;
}

// Saves the edited title/body when they differ from the last saved pair, then records them as saved.
// An unchanged or blank body and an unchanged title are passed on as null.
private fun flushNoteDetail(
    deleteDialog: Boolean, model: WxReaderViewModel, note: WxNote, title: MutableState<String>,
    body: MutableState<String>, saved: MutableState<Pair<String, String>>
) {
    // While the delete dialog flag is set, nothing is sent and the saved pair is not touched.
    if (deleteDialog) return
    val currentTitle = readNoteTitle(title)
    val currentBody = readNoteBody(body)
    // The saved pair holds the title and body from the last flush and is the baseline for change
    // detection.
    val snapshotTitle = readNoteSavedPair(saved).first
    val snapshotBody = readNoteSavedPair(saved).second
    if (currentTitle != snapshotTitle || currentBody != snapshotBody) {
        // Only changed fields are sent; the others go as null. With the title edited and the body
        // unchanged, the call is saveNote(note, title = newTitle, body = null). A blank body is also sent as
        // null.
        model.saveNote(
            note,
            body = currentBody.takeIf { it != snapshotBody && it.isNotBlank() },
            title = currentTitle.takeIf { it != snapshotTitle })
        // The pair records what was on screen even when a blank body went out as null. After
        // clearing the body, the first flush calls saveNote(body = null) and stores (title, "");
        // the next flush sees no change and makes no call.
        writeNoteSavedPair(saved, currentTitle to currentBody)
    }
}

private fun saveNoteDetailAndBack(
    onBack: () -> Unit, deleteDialog: Boolean, model: WxReaderViewModel, note: WxNote,
    title: MutableState<String>, body: MutableState<String>, saved: MutableState<Pair<String, String>>
) {
    // The flush runs before onBack, so pending edits are handed to the view model before the
    // screen is left.
    flushNoteDetail(deleteDialog, model, note, title, body, saved)
    onBack()
}

private fun deleteNoteAction(
    model: WxReaderViewModel, note: WxNote, onBack: () -> Unit, deleteDialog: MutableState<Boolean>
) {
    // The dialog flag is cleared first, then the note is deleted and the screen closed. No flush
    // runs here, so unsaved edits are not sent.
    writeDeleteFlag(deleteDialog, false)
    model.deleteNote(note)
    onBack()
}

private fun readReaderState(state: State<WxReaderState>): WxReaderState {
    return (state).value;
}

private fun readSearchText(state: State<String>): String {
    return (state).value;
}

/**
 * Writes through floatValue, the unboxed accessor of MutableFloatState.
 */
private fun writeReaderScale(state: MutableFloatState, value: Float) {
    (state).floatValue = value;
}

private fun writeReaderTool(state: MutableState<WxTool>, value: WxTool) {
    (state).value = value;
}

private fun writeReaderQuery(state: MutableState<String>, value: String) {
    (state).value = value;
}

/**
 * This writer is internal, unlike its neighbours, so other files in the module can switch the
 * panel.
 */
internal fun writeReaderPanel(state: MutableState<Panel>, value: Panel) {
    (state).value = value;
}

private fun writeReaderAnn(state: MutableState<WxAnn?>, value: WxAnn?) {
    (state).value = value;
}

/**
 * The pair is replaced as a whole; the array inside it is stored as given and not copied.
 */
private fun writeReaderSelection(
    state: MutableState<Pair<Int, FloatArray>?>,
    value: Pair<Int, FloatArray>?
) {
    (state).value = value;
}

private fun writeReaderPage(state: MutableState<Int>, value: Int) {
    (state).value = value;
}

/**
 * Accepts null, so the jump target can be cleared as well as set.
 */
private fun writeReaderJump(state: MutableState<Int?>, value: Int?) {
    (state).value = value;
}

private fun readReaderIndex(state: State<Int>): Int {
    return (state).value;
}

private fun writeReaderKeyword(state: MutableState<String>, value: String) {
    (state).value = value;
}

private fun writeReaderFilter(state: MutableState<String>, value: String) {
    (state).value = value;
}

private fun writeAnnSheetText(state: MutableState<String>, value: String) {
    (state).value = value;
}

private fun writeAiPanelText(state: MutableState<String>, value: String) {
    (state).value = value;
}

private fun writeAnnListSearch(state: MutableState<String>, value: String) {
    (state).value = value;
}

private fun writeAnnListFilter(state: MutableState<String>, value: String) {
    (state).value = value;
}

private fun writeNoteDirText(state: MutableState<String>, value: String) {
    (state).value = value;
}

private fun writeNoteDetailTitle(state: MutableState<String>, value: String) {
    (state).value = value;
}

private fun writeNoteDetailBody(state: MutableState<String>, value: String) {
    (state).value = value;
}

/**
 * Called by flushNoteDetail after saving, replacing the whole (title, body) baseline in one write.
 */
private fun writeNoteSavedPair(
    state: MutableState<Pair<String, String>>,
    value: Pair<String, String>
) {
    (state).value = value;
}
