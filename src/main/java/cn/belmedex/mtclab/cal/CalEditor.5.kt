package cn.belmedex.mtclab.cal

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.runtime.collectAsState
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlin.collections.listOf
import kotlin.text.contains
import kotlin.text.isBlank
import kotlin.text.trim

// ==================== 时间行 ====================
@Composable
private fun TimeRow(
    label: String,
    dt: ZonedDateTime,
    allDay: Boolean,
    onPickDate: () -> Unit,
    onPickTime: () -> Unit,
    danger: Boolean = false
) {
    Row(
        Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon depends on the exact label text. Only "开始" gets the clock icon, and any other
        // label gets the flag.
        Icon(
            if (label == "开始") Icons.Outlined.Schedule else Icons.Outlined.Flag,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Spacer(Modifier.width(14.dp))
        Text(label, modifier = Modifier.width(40.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
        TextButton(onClick = onPickDate, modifier = Modifier.weight(1f)) {
            val date = dt.toLocalDate().format(DATE_FMT)
            // dayOfWeek.value runs from 1 for Monday to 7 for Sunday, so subtracting 1 indexes
            // WEEK_FULL. That list must stay in Monday-first order.
            val week = WEEK_FULL[dt.dayOfWeek.value - 1]
            Text("$date $week", color = if (danger) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface)
        }
        // All-day events show only the date button, and the time picker cannot be reached.
        if (!allDay) {
            TextButton(onClick = onPickTime) {
                Text(
                    "%02d:%02d".format(dt.hour, dt.minute),
                    color = if (danger) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleMedium
                )
            }
        }
    }
}

// ==================== 参与人 ====================
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun PeoplePicker(
    model: CalViewModel,
    people: List<CalPerson>,
    initial: Set<Int>,
    onConfirm: (Set<Int>) -> Unit,
    onDismiss: () -> Unit
) {
    // The remember has no key, so initial is read only when the dialog first composes. Later
    // changes to initial are ignored until the dialog leaves composition.
    var selection by remember { mutableStateOf(initial) }
    var query by remember { mutableStateOf("") }
    val me = model.ui.collectAsState().value.me
    // The current user is never listed as a candidate. The query is trimmed and matched ignoring
    // case, and a blank query shows everyone else.
    val candidates = people.filter { it.id != me && (query.isBlank() || it.name.contains(query.trim(), true)) }

    // Turning off the platform default width lets the 0.92 fraction apply to the full window
    // width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            modifier = Modifier.fillMaxWidth(0.92f).fillMaxHeight(0.80f),
            shape = RoundedCornerShape(24.dp),
            tonalElevation = 6.dp
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("选择参与人", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
                    // The count covers every selected id, including ones hidden by the search or
                    // missing from people.
                    Text("${selection.size} 人", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                OutlinedTextField(
                    value = query, onValueChange = { query = it }, singleLine = true,
                    placeholder = { Text("搜索姓名") },
                    leadingIcon = { Icon(Icons.Default.Search, null) },
                    shape = RoundedCornerShape(20.dp),
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)
                )
                if (selection.isNotEmpty()) {
                    FlowRow(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        selection.forEach { id ->
                            val p = people.find { it.id == id }
                            AssistChip(
                                onClick = { selection = selection - id },
                                label = { Text(p?.name ?: "user#$id") },
                                leadingIcon = { Avatar(p?.name ?: "?", size = 24) },
                                trailingIcon = { Icon(Icons.Default.Close, null, Modifier.size(14.dp)) }
                            )
                        }
                    }
                }
                HorizontalDivider()
                // The weight gives the list the leftover height so the button row stays on screen.
                LazyColumn(modifier = Modifier.weight(1f)) {
                    // Ids serve as LazyColumn keys, so each id must appear only once in people.
                    // Compose rejects duplicate keys.
                    items(candidates, key = { it.id }) { p ->
                        Row(
                            Modifier.fillMaxWidth()
                                .clickable { selection = if (p.id in selection) selection - p.id else selection + p.id }
                                .padding(horizontal = 16.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Avatar(p.name, size = 36)
                            Spacer(Modifier.width(10.dp))
                            Column(Modifier.weight(1f)) {
                                Text(p.name)
                                Text(if (p.online) "在线" else "离线",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = if (p.online) Color(0xFF2E7D32) else MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                            Checkbox(checked = p.id in selection, onCheckedChange = { selection = if (it) selection + p.id else selection - p.id })
                        }
                    }
                }
                Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.End) {
                    TextButton(onClick = onDismiss) { Text("取消") }
                    Spacer(Modifier.width(8.dp))
                    // The caller receives the selection only here. Cancel or dismissing the dialog
                    // drops every change.
                    TextButton(onClick = { onConfirm(selection) }) { Text("确定") }
                }
            }
        }
    }
}

/**
 * Month and day are not zero-padded, so month 3 day 5 prints as 3月5日 rather than 03月05日.
 */
private val DATE_FMT = DateTimeFormatter.ofPattern("yyyy年M月d日")
private val WEEK_FULL = listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")
