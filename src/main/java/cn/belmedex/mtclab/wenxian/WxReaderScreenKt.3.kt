package cn.belmedex.mtclab.wenxian

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Two-option preview/edit toggle drawn as an outlined, rounded row of clickable labels.
@Composable
private fun SingleChoiceSegmentedButtonRowCompat(edit: Boolean, onChange: (Boolean) -> Unit) {
    // Clip and border use the same 8.dp shape, so the selected label's background stays inside the
    // rounded outline.
    Row(Modifier.clip(RoundedCornerShape(8.dp)).border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(8.dp))) {
        // False is preview and true is edit; the label matching the current value gets the primary
        // colours and the others stay transparent.
        listOf(false to "预览", true to "编辑").forEach { (v, label) ->
            Text(label, color = if (edit == v) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
                modifier = Modifier.background(if (edit == v) MaterialTheme.colorScheme.primaryContainer else Color.Transparent)
                    .clickable { onChange(v) }.padding(horizontal = 12.dp, vertical = 6.dp))
        }
    }
}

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
    // While the delete confirmation is showing nothing is saved, so leaving the screen then does
    // not write the edits back to a note that is about to be deleted.
    if (deleteDialog) return
    val currentTitle = readNoteTitle(title)
    val currentBody = readNoteBody(body)
    val snapshotTitle = readNoteSavedPair(saved).first
    val snapshotBody = readNoteSavedPair(saved).second
    if (currentTitle != snapshotTitle || currentBody != snapshotBody) {
        // Only changed fields are sent; the others go as null. With the title edited and the body
        // unchanged, the call is saveNote(note, null, newTitle). A blank body is also sent as
        // null.
        model.saveNote(
            note,
            currentBody.takeIf { it != snapshotBody && it.isNotBlank() },
            currentTitle.takeIf { it != snapshotTitle })
        // The current pair becomes the new snapshot even when the body was sent as null, so a
        // second flush with no further edits makes no save call.
        writeNoteSavedPair(saved, currentTitle to currentBody)
    }
}

private fun saveNoteDetailAndBack(
    onBack: () -> Unit, deleteDialog: Boolean, model: WxReaderViewModel, note: WxNote,
    title: MutableState<String>, body: MutableState<String>, saved: MutableState<Pair<String, String>>
) {
    // The flush runs before onBack so the edits are saved while this screen's state is still
    // current.
    flushNoteDetail(deleteDialog, model, note, title, body, saved)
    onBack()
}

private fun deleteNoteAction(
    model: WxReaderViewModel, note: WxNote, onBack: () -> Unit, deleteDialog: MutableState<Boolean>
) {
    // The dialog flag is cleared before the delete and the navigation, so the confirmation does
    // not stay open.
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

private fun writeReaderScale(state: MutableFloatState, value: Float) {
    (state).floatValue = value;
}

private fun writeReaderTool(state: MutableState<WxTool>, value: WxTool) {
    (state).value = value;
}

private fun writeReaderQuery(state: MutableState<String>, value: String) {
    (state).value = value;
}

internal fun writeReaderPanel(state: MutableState<Panel>, value: Panel) {
    (state).value = value;
}

private fun writeReaderAnn(state: MutableState<WxAnn?>, value: WxAnn?) {
    (state).value = value;
}

private fun writeReaderSelection(
    state: MutableState<Pair<Int, FloatArray>?>,
    value: Pair<Int, FloatArray>?
) {
    (state).value = value;
}

private fun writeReaderPage(state: MutableState<Int>, value: Int) {
    (state).value = value;
}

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

private fun writeNoteSavedPair(
    state: MutableState<Pair<String, String>>,
    value: Pair<String, String>
) {
    (state).value = value;
}
