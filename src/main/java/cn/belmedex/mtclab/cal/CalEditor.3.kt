package cn.belmedex.mtclab.cal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.WbSunny
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.ZonedDateTime

// Card content of the event editor: the all-day switch, the start and end time rows,
// the end-before-start warning and the duration chips.
// Declared elsewhere in this file:
//   private fun startTime(state: MutableState<ZonedDateTime>): ZonedDateTime
//   private fun endTime(state: MutableState<ZonedDateTime>): ZonedDateTime
//   private fun isAllDay(state: MutableState<Boolean>): Boolean
//   private fun setAllDay(state: MutableState<Boolean>, value: Boolean)
//   private fun applyDuration(minutes: Long, startTimeState: MutableState<ZonedDateTime>, endTimeState: MutableState<ZonedDateTime>)
//   private fun setStartPickerField(state: MutableState<String?>, value: String)
//   private fun setEndPickerField(state: MutableState<String?>, value: String)
//   private fun TimeRow(label: String, time: ZonedDateTime, allDay: Boolean, onClickTime: () -> Unit, onClickDate: () -> Unit, isError: Boolean = false)
@Composable
private fun ColumnScope.cardContent(
    endBeforeStart: Boolean,
    allDayState: MutableState<Boolean>,
    startTimeState: MutableState<ZonedDateTime>,
    startPickerField: MutableState<String?>,
    endPickerField: MutableState<String?>,
    endTimeState: MutableState<ZonedDateTime>,
) {
        Column(modifier = Modifier.padding(vertical = 6.dp)) {
            // 全天开关
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon has no content description because the label text beside it already
                // names the row.
                Icon(
                    Icons.Outlined.WbSunny,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.width(14.dp))
                // weight(1f) lets the label take the leftover width, which pushes the switch to
                // the row's end.
                Text("全天", modifier = Modifier.weight(1f))
                // The switch reads and writes through the all-day helpers. Both time rows and the
                // chip row read the same state, so toggling it changes how they render.
                Switch(
                    checked = isAllDay(allDayState),
                    onCheckedChange = { setAllDay(allDayState, it) },
                )
            }

            // 开始 / 结束 时间行
            TimeRow(
                label = "开始",
                time = startTime(startTimeState),
                allDay = isAllDay(allDayState),
                onClickTime = { setStartPickerField(startPickerField, "start") },
                onClickDate = { setEndPickerField(endPickerField, "start") },
            )
            // Only the end row gets isError, so the error styling lands on the row the warning
            // text below refers to.
            TimeRow(
                label = "结束",
                time = endTime(endTimeState),
                allDay = isAllDay(allDayState),
                onClickTime = { setStartPickerField(startPickerField, "end") },
                onClickDate = { setEndPickerField(endPickerField, "end") },
                isError = endBeforeStart,
            )
            // The 54dp start inset is the row's 16dp padding plus the 24dp default icon size plus
            // the 14dp spacer. This lines the warning up under the row labels.
            if (endBeforeStart) {
                Text(
                    text = "结束时间要晚于开始时间",
                    modifier = Modifier.padding(start = 54.dp, bottom = 4.dp),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // 时长 chip（仅非全天显示）
            if (!isAllDay(allDayState)) {
                Row(
                    modifier = Modifier.padding(start = 50.dp, end = 12.dp, top = 0.dp, bottom = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each chip passes its minute count to applyDuration with both time states.
                    // The half-day chip counts as 240 minutes, which is 4 hours, not 12.
                    listOf("30 分钟" to 30L, "1 小时" to 60L, "2 小时" to 120L, "半天" to 240L)
                        .forEach { (lbl, minutes) ->
                            SuggestionChip(
                                onClick = { applyDuration(minutes, startTimeState, endTimeState) },
                                label = { Text(lbl) },
                            )
                        }
                }
            }
        }

}
