package cn.belmedex.mtclab.wenxian

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Header item of the note directory: title, note count, new-note button,
// generate-note button and the template dropdown.
private fun LazyListScope.noteDirItem(
    model: WxReaderViewModel,
    notes: List<WxNote>,
    state: WxReaderState,
    noteDirExpanded: MutableState<Boolean>,
    onOpenNote: (String) -> Unit,
) {
    item {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("笔记目录", fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(6.dp))
            if (notes.isNotEmpty()) {
                Text("${notes.size} 篇", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            }
            // Pushes the buttons to the row's end.
            Spacer(Modifier.weight(1f))
            // The number is the current count plus one, e.g. 3 notes give "学习笔记 4", so it follows
            // the count, not the highest existing number.
            TextButton(onClick = {
                // Creates a numbered note and opens it once created.
                model.newNote("学习笔记 ${notes.size + 1}") { onOpenNote(it.id) }
            }) { Text("新建笔记") }
            // The Box anchors the dropdown to the generate button.
            Box {
                // Stays disabled while state.genNote is non-null, so the menu cannot be opened for
                // a second generation until the current one clears.
                TextButton(onClick = { noteDirExpanded.value = true }, enabled = state.genNote == null) { Text("生成笔记") }
                DropdownMenu(
                    expanded = noteDirExpanded.value,
                    onDismissRequest = { noteDirExpanded.value = false },
                ) {
                    // Each item closes the menu before starting generation with its template id
                    // and label.
                    WX_NOTE_TPL.forEach { (tplId, tplLabel) ->
                        DropdownMenuItem(
                            text = { Text(tplLabel) },
                            onClick = {
                                noteDirExpanded.value = false
                                model.generateNote(tplId, tplLabel)
                            },
                        )
                    }
                }
            }
        }
    }
}
