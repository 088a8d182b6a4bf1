package cn.belmedex.mtclab.wenxian

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

/*
 * The annotation sheet: its editable comment text, its confirm-delete dialog and the
 * dismiss handling that saves an edited comment before closing.
 */
@Composable
private fun AnnSheet(ann: WxAnn, canEdit: Boolean, canDelete: Boolean, onDismiss: () -> Unit, onSave: (String) -> Unit, onColor: (String) -> Unit, onDelete: () -> Unit, onAsk: () -> Unit, onNote: () -> Unit) {
    // Keyed on ann.id, so opening another annotation resets the draft instead of carrying over
    // unsaved text.
    val text = remember(ann.id) { mutableStateOf(ann.comment ?: "") }
    val showDialog = remember { mutableStateOf(false) }
    // Dismissing saves the draft first, but only when editing is allowed and the text differs from
    // the stored comment, with null counted as empty, so an unchanged sheet never triggers a save.
    ModalBottomSheet(onDismissRequest = { if (canEdit && text.value != (ann.comment ?: "")) onSave(text.value); onDismiss() }) {
        annSheetContent(ann, canEdit, text, onSave, onDismiss, onColor, onAsk, onNote, canDelete, showDialog)
    }
    if (showDialog.value) AlertDialog(onDismissRequest = { showDialog.value = false }, confirmButton = { TextButton(onClick = { annSheetConfirmDelete(onDelete, showDialog) }) { Text(LocalStrings.current.commonButtonOk) } }, dismissButton = { TextButton(onClick = { showDialog.value = false }) { Text(LocalStrings.current.commonButtonCancel) } }, title = { Text(LocalStrings.current.wenxianAnnDeleteTitle) })
}
