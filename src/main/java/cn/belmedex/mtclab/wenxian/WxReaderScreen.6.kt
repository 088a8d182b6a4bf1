package cn.belmedex.mtclab.wenxian

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Content of the annotation bottom sheet: header, quoted text, comment
// (or comment editor), color picker and action buttons.
@Composable
private fun ColumnScope.annSheetContent(
    ann: WxAnn,
    editing: Boolean,
    draft: MutableState<String>,
    onSave: (String) -> Unit,
    onDismiss: () -> Unit,
    onRecolor: (String) -> Unit,
    onCopy: () -> Unit,
    onDelete: () -> Unit,
    canEdit: Boolean,
    isEditing: MutableState<Boolean>,
) {
    Column(
        Modifier.padding(horizontal = 18.dp).padding(bottom = 24.dp).imePadding(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // 标题行
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(10.dp).clip(CircleShape).background(Color(wxColor(ann.color))))
            Spacer(Modifier.width(8.dp))
            val who = ann.author?.let { "$it · " } ?: ""
            // An unknown kind falls back to its raw key, and a null author drops the prefix
            // entirely.
            Text("$who${WX_KIND_CN[ann.kind] ?: ann.kind} · 第 ${ann.page} 页",
                fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
        // Null or blank quoted text hides the whole quote row.
        ann.text?.takeIf { it.isNotBlank() }?.let {
            // IntrinsicSize.Min gives the row the quoted text's height, so the fillMaxHeight bar
            // matches the text instead of stretching.
            Row(Modifier.height(IntrinsicSize.Min), verticalAlignment = Alignment.Top) {
                Box(Modifier.width(3.dp).fillMaxHeight().background(Color(wxColor(ann.color))))
                Text(it, fontSize = 14.sp, maxLines = 8, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(start = 10.dp))
            }
        }
        if (editing) {
            OutlinedTextField(draft.value, { draft.value = it }, Modifier.fillMaxWidth(),
                label = { Text("批注") }, minLines = 2)
        } else {
            // A blank comment shows nothing rather than an empty line.
            ann.comment?.takeIf { it.isNotBlank() }?.let { Text(it, fontSize = 14.sp) }
        }
        if (editing) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("颜色", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                Spacer(Modifier.width(8.dp))
                for (c in WX_COLORS) {
                    Box(Modifier.padding(horizontal = 5.dp).size(24.dp).clip(CircleShape)
                        .background(Color(wxColor(c)))
                        .then(if (ann.color == c) Modifier.border(3.dp,
                            MaterialTheme.colorScheme.onSurface, CircleShape) else Modifier)
                        .clickable { onRecolor(c) })
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            AssistChip(onClick = onCopy, label = { Text("复制") },
                leadingIcon = { Icon(Icons.Default.ContentCopy, contentDescription = null) })
            AssistChip(onClick = onDelete, label = { Text("删除", color = Color(0xFFB3261E)) },
                leadingIcon = { Icon(Icons.Default.Delete, contentDescription = null) })
            // The weighted spacer pushes the edit button to the far end.
            Spacer(Modifier.weight(1f))
            if (canEdit) {
                // This flips isEditing, but the sheet reads the editing parameter, so the editor
                // appears only once the caller passes editing back as true.
                TextButton(onClick = { isEditing.value = true }) { Text("编辑") }
            }
        }
        if (editing) {
            // Saving also closes the sheet. The button stays disabled while the draft matches the
            // stored comment, with a null comment counted as "", so an unchanged or empty draft on
            // an uncommented annotation cannot be saved.
            Button(onClick = { onSave(draft.value); onDismiss() }, Modifier.fillMaxWidth(),
                enabled = draft.value != (ann.comment ?: "")) { Text("保存批注") }
        }
    }
}
