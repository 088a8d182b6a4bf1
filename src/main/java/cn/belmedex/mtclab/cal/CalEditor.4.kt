package cn.belmedex.mtclab.cal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material3.Icon
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.ZonedDateTime

/**
 * Sets the second state to the first state's time shifted by l minutes; a negative l moves it
 * earlier.
 */
private fun eventEditorAddMinutes(l: Long, state: MutableState<ZonedDateTime>, state1: MutableState<ZonedDateTime>) { eventEditorLambda12(state1, eventEditorLambda8(state).plusMinutes(l)) }

@Composable
private fun ColumnScope.eventEditorParticipants(event: CalEvent, participantIds: MutableState<Set<Int>>, state: State<CalViewModel.UiState>, model: CalViewModel) {
    Column(Modifier.padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.Outlined.Groups, contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.width(14.dp))
            Text(
                text = if (participantIds.value.isEmpty()) "添加参与者" else "参与者（${participantIds.value.size}）",
                modifier = Modifier.weight(1f),
            )
            Icon(
                Icons.Outlined.ChevronRight, contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        if (participantIds.value.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            // Known users first, then picked event participants that are not among the known users.
            val picked = (eventEditorLambda0(state).users.filter { it.id in participantIds.value } +
                event.participants.filter { it.id in participantIds.value && eventEditorLambda0(state).users.none { u -> u.id == it.id } })
            // 38dp is the 24dp icon plus the 14dp spacer, so chips line up under the label text.
            FlowRow(
                modifier = Modifier.padding(start = 38.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                picked.forEach { p ->
                    InputChip(
                        selected = false,
                        onClick = { eventEditorRemoveParticipant(p, participantIds) },
                        label = { Text(p.name) },
                        avatar = { PersonAvatar(model, p, 20.dp) },
                        trailingIcon = { Icon(Icons.Outlined.Close, contentDescription = null) },
                    )
                }
            }
        } else {
            // With no participants, a hint replaces the chip list.
            Text(
                text = "参与者会收到站内通知，并在自己的日历里看到这个日程",
                modifier = Modifier.padding(start = 38.dp, top = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Removing an id that is not in the set leaves it unchanged.
 */
private fun eventEditorRemoveParticipant(p: CalPerson, participantIds: MutableState<Set<Int>>) { eventEditorLambda21(participantIds, eventEditorLambda20(participantIds) - p.id) }

private fun eventEditorApplyTime(
    base: ZonedDateTime,
    ts: TimePickerState,
    shown: String?,
    start: MutableState<ZonedDateTime>,
    end: MutableState<ZonedDateTime>,
    showTimePicker: MutableState<String?>
) {
    // Keeps base's date and zone and zeroes seconds and nanos, e.g. base 10:15:42.5 with picker
    // 09:30 gives 09:30:00.0. A local time that falls in a zone gap is shifted forward.
    val picked = base.withHour(ts.hour).withMinute(ts.minute).withSecond(0).withNano(0)
    // Any value other than "start", null included, updates the end; the start goes through
    // eventEditorSetStart, which also receives end.
    if (shown == "start") eventEditorSetStart(start, end, picked) else eventEditorLambda12(end, picked)
    // Clearing showTimePicker after applying closes the picker.
    eventEditorLambda27(showTimePicker, null)
}
