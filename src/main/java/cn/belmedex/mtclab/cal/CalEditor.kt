package cn.belmedex.mtclab.cal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.time.Duration
import java.time.ZonedDateTime

private fun title(state: MutableState<String>): String = state.value

private fun description(state: MutableState<String>): String = state.value

private fun startValue(state: MutableState<ZonedDateTime>): ZonedDateTime = state.value

private fun endValue(state: MutableState<ZonedDateTime>): ZonedDateTime = state.value

private fun allDay(state: MutableState<Boolean>): Boolean = state.value
private fun setAllDay(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun flag(state: MutableState<Boolean>): Boolean = state.value
private fun setFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun selectedIds(state: MutableState<Set<Int>>): Set<Int> = state.value

private fun location(state: MutableState<String>): String = state.value

private fun note(state: MutableState<String>): String = state.value

private fun reminder(state: MutableState<Boolean>): Boolean = state.value

private fun setReminder(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun titleError(state: MutableState<Boolean>): Boolean = state.value

private fun setTitleError(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun setStartValue(state: MutableState<ZonedDateTime>, time: ZonedDateTime) {  state.value = time }
private fun setEndValue(state: MutableState<ZonedDateTime>, time: ZonedDateTime) {  state.value = time }

private fun effectiveStart(
    model: CalViewModel,
    allDayState: MutableState<Boolean>,
    startState: MutableState<ZonedDateTime>
): ZonedDateTime {
    return if (allDay(allDayState)) {
        // An all-day start drops its time of day. atStartOfDay takes the first valid instant of
        // that date in model.zone, even if a clock change skips midnight.
        startValue(startState)
            .toLocalDate()
            .atStartOfDay(model.zone)
    } else {
        startValue(startState)
    }
}

private fun effectiveEnd(
    model: CalViewModel,
    allDayState: MutableState<Boolean>,
    endState: MutableState<ZonedDateTime>
): ZonedDateTime {
    return if (allDay(allDayState)) {
        // An all-day end becomes 23:59:59 on its own date in model.zone, so the event covers the
        // whole last day to the second.
        endValue(endState)
            .toLocalDate()
            .atTime(23, 59, 59)
            .atZone(model.zone)
    } else {
        endValue(endState)
    }
}

/** Shift start while keeping duration; if end<=start, push end to start+1h. */
private fun setStart(
    startState: MutableState<ZonedDateTime>,
    endState: MutableState<ZonedDateTime>,
    time: ZonedDateTime
) {
    // Read the old span before start is overwritten; reading it afterwards would measure against
    // the new start.
    val duration = Duration.between(startValue(startState), endValue(endState))
    setStartValue(startState, time)
    // Keeps the span: start 10:00 and end 11:30 moved to 14:00 gives end 15:30. An end at or
    // before the old start becomes the new start plus 1h.
    val newEnd = time.plus(
        if (duration.isNegative || duration.isZero) Duration.ofHours(1) else duration
    )
    setEndValue(endState, newEnd)
}

@Composable
private fun RowScope.saveAction(
    saving: Boolean,
    model: CalViewModel,
    isNew: Boolean,
    event: CalEvent,
    onSaved: () -> Unit,
    uiState: State<CalViewModel.UiState>,
    titleState: MutableState<String>,
    titleErrorState: MutableState<Boolean>,
    descriptionState: MutableState<String>,
    allDayState: MutableState<Boolean>,
    startState: MutableState<ZonedDateTime>,
    endState: MutableState<ZonedDateTime>,
    selectedIdsState: MutableState<Set<Int>>,
    flagState: MutableState<Boolean>
) {
    val busy = uiState.value.busy
    // The button is disabled while the model is busy, and its label becomes a spinner.
    val enabled = !busy
    val modifier = Modifier.padding(end = 8.dp).testTag("cal_save")
    // The lambda reads the state holders when clicked, not when built, so only the plain values
    // are remember keys.
    val saveClick = remember(saving, model, isNew, event, onSaved) {
        {
            saveEvent(
                saving, model, isNew, event,
                titleState, titleErrorState, descriptionState, allDayState,
                startState, endState, selectedIdsState, flagState, onSaved
            )
        }
    }
    Button(onClick = saveClick, modifier = modifier, enabled = enabled) {
        if (uiState.value.busy) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = MaterialTheme.colorScheme.onPrimary,
                strokeWidth = 2.dp
            )
        } else {
            Text("保存")
        }
    }
}

private fun saveEvent(
    saving: Boolean,
    model: CalViewModel,
    isNew: Boolean,
    event: CalEvent,
    titleState: MutableState<String>,
    titleErrorState: MutableState<Boolean>,
    descriptionState: MutableState<String>,
    allDayState: MutableState<Boolean>,
    startState: MutableState<ZonedDateTime>,
    endState: MutableState<ZonedDateTime>,
    selectedIdsState: MutableState<Set<Int>>,
    flagState: MutableState<Boolean>,
    onSaved: () -> Unit
) {
    // The blank-title check comes before the saving guard, so the error still shows during a save
    // in progress.
    if (title(titleState).isBlank()) {
        setTitleError(titleErrorState, true); return
    }
    if (saving) return
    // A new event sends a null id and a null flag. Times go as epoch milliseconds after the
    // all-day adjustment.
    model.save(
        if (isNew) null else event.id,
        title(titleState).trim(),
        description(descriptionState).trim(),
        effectiveStart(model, allDayState, startState).toInstant().toEpochMilli(),
        effectiveEnd(model, allDayState, endState).toInstant().toEpochMilli(),
        selectedIds(selectedIdsState).toList(),
        if (isNew) null else flag(flagState)
    ) { saved -> if (saved) onSaved() }
}
