/*
 * Builds the full-screen calendar event editor in Compose. EventEditor holds every field as
 * remembered state and passes those same state objects to the scrolling body, the time card, the
 * participants card and the save button. It opens the people picker, the date picker or the time
 * picker when the matching flag or target state is set. Start and end are ZonedDateTime values in
 * the model's zone: setStart keeps the event's length when the start moves, and
 * effectiveStart/effectiveEnd stretch an all-day event to 00:00–23:59:59 before the check and the
 * save. Saving validates the title, skips while the model is busy, sends epoch millis to
 * CalViewModel.save and closes the editor only when the callback reports success.
 */
package cn.belmedex.mtclab.cal

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.TaskAlt
import androidx.compose.material.icons.outlined.WbSunny
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerState
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlin.collections.listOf
import kotlin.text.contains
import kotlin.text.isBlank
import kotlin.text.trim

/**
 * Each one-line accessor below only reads or writes the value of the state passed to it. Callers
 * pass whichever state object they mean, so a name like titleError reads any Boolean state handed
 * to it, whatever that parameter is called.
 */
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

/**
 * Reads the latest UiState collected from the model, such as the user list, the busy flag and the
 * current user's id.
 */
private fun eventEditorLambda0(state: State<CalViewModel.UiState>): CalViewModel.UiState = state.value

private fun eventEditorLambda3(state: MutableState<String>, value: String) { state.value = value }

private fun eventEditorLambda6(state: MutableState<String>, value: String) { state.value = value }

/** Which time picker is open: "start", "end" or null. */
private fun eventEditorLambda27(state: MutableState<String?>, value: String?) { state.value = value }

/** Opens (true) or closes (false) the participant picker. */
private fun eventEditorLambda30(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun setSelectedIds(state: MutableState<Set<Int>>, value: Set<Int>) { state.value = value }

private fun queryText(state: MutableState<String>): String = state.value
private fun setQueryText(state: MutableState<String>, value: String) { state.value = value }

/** The start/end row whose time picker is open ("start" / "end"), null when none is. */
private fun setStartPickerField(state: MutableState<String?>, value: String?) { state.value = value }

/** The start/end row whose date picker is open ("start" / "end"), null when none is. */
private fun setEndPickerField(state: MutableState<String?>, value: String?) { state.value = value }

/**
 * With all-day on, the start date is kept but the time is dropped to midnight in the model's zone,
 * so a start of 14:30 becomes 00:00 of that day. Otherwise the stored start is used as it is.
 */
private fun effectiveStart(
    model: CalViewModel,
    allDayState: MutableState<Boolean>,
    startState: MutableState<ZonedDateTime>
): ZonedDateTime {
    return if (allDay(allDayState)) {
        startValue(startState)
            .toLocalDate()
            .atStartOfDay(model.zone)
    } else {
        startValue(startState)
    }
}

/**
 * With all-day on, the end date is kept and the time is pushed to 23:59:59 in the model's zone, so
 * an end of 15:30 becomes 23:59:59 of that day. This matches the test EventEditor uses to reopen a
 * saved event as all-day.
 */
private fun effectiveEnd(
    model: CalViewModel,
    allDayState: MutableState<Boolean>,
    endState: MutableState<ZonedDateTime>
): ZonedDateTime {
    return if (allDay(allDayState)) {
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
    // The duration is measured before the start is overwritten, because afterwards it could not be
    // recovered. Example: start 09:00 and end 10:30 give 90 minutes, so a new start of 13:00
    // yields an end of 14:30.
    val duration = Duration.between(startValue(startState), endValue(endState))
    setStartValue(startState, time)
    // A zero or negative length cannot be carried over. For example, start 10:00 with end 09:00,
    // moved to start 11:00, gets end 12:00.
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
    // While the model reports busy, the button is disabled and shows a spinner instead of its
    // label, so a second save cannot be started from the UI.
    val busy = uiState.value.busy
    val enabled = !busy
    val modifier = Modifier.padding(end = 8.dp).testTag("cal_save")
    // The click lambda captures the state objects themselves, not their values. It therefore reads
    // the current title, times and participants at click time, even though it is only rebuilt when
    // the listed keys change.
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

/**
 * The order of checks matters. A blank title always raises the error flag, even while busy, and
 * only a non-blank title reaches the busy guard and the request.
 */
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
    // isBlank treats a title of only spaces as empty, so "   " is refused here rather than saved
    // as an empty string after trim.
    if (title(titleState).isBlank()) {
        setTitleError(titleErrorState, true); return
    }
    // saving is the model's busy flag at the time the button composed. It keeps a second request
    // from starting while one is still running.
    if (saving) return
    // A new event is sent with a null id and a null completed value. An existing one sends its id
    // and the switch state. Times go out as epoch millis of the effective, all-day-adjusted start
    // and end. onSaved runs only when the callback reports true.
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

// Scrolling body of the event editor: title field, two option cards, description
// field and, for editable events, the completion switch.
@Composable
private fun eventEditorLambda36_2(
    requester: FocusRequester,
    readOnly: Boolean,
    event: CalEvent,
    titleState: MutableState<String>,
    clearVisibleState: MutableState<Boolean>,
    showExtra: Boolean,
    startState: MutableState<ZonedDateTime>,
    endState: MutableState<ZonedDateTime>,
    allDayState: MutableState<Boolean>,
    repeatState: MutableState<String?>,
    remindState: MutableState<String?>,
    expandedState: MutableState<Boolean>,
    dateState: MutableState<Set<Int>>,
    timeState: State<CalViewModel.UiState>,
    model: CalViewModel,
    descriptionState: MutableState<String>,
    completedState: MutableState<Boolean>,
    pad: PaddingValues
) {
    // Outer padding from the Scaffold comes first, then the scroll, then the inner 18/8 dp
    // padding, so the inner padding scrolls along with the content.
    Column(
        modifier = Modifier
            .padding(pad)
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        val title = title(titleState)
        // Reads the title-error flag that saveEvent sets. It drives both the red outline and the
        // supporting error text.
        val clearVisible = titleError(clearVisibleState)
        // Error hint shown under the title while the title is flagged invalid
        val errorText: (@Composable () -> Unit)? =
            if (clearVisible) CalEditorSingletons.titleError else null

        // Any edit to the title clears the error flag at once, so the hint disappears as soon as
        // the user starts typing after a refused save.
        OutlinedTextField(
            value = title,
            onValueChange = {
                eventEditorLambda3(titleState, it)
                setTitleError(clearVisibleState, false)
            },
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(requester)
                .testTag("cal_title"),
            label = CalEditorSingletons.titleLabel,
            placeholder = CalEditorSingletons.titlePlaceholder,
            singleLine = true,
            supportingText = errorText,
            isError = clearVisible
        )

        Spacer(Modifier.height(14.dp))

        Card(
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f)
            ),
            shape = RoundedCornerShape(16.dp)
        ) {
            // The arguments are passed in order. EventEditor fills showExtra with the
            // end-before-start flag and fills repeatState and remindState with the time-picker and
            // date-picker target states, which end up in cardContent.
            eventEditorLambda36_2_0_1(
                showExtra,
                startState,
                endState,
                allDayState,
                repeatState,
                remindState,
                this
            )
        }

        Spacer(Modifier.height(14.dp))

        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // EventEditor passes its showPeople flag as expandedState, so tapping anywhere
                    // on this card opens the PeoplePicker.
                    eventEditorLambda30(expandedState, true)
                },
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f)
            ),
            shape = RoundedCornerShape(16.dp)
        ) {
            // dateState is the selected participant id set and timeState is the collected UiState.
            // The card lists the chosen people from both.
            eventEditorLambda36_2_0_3(
                event,
                dateState,
                timeState,
                model,
                this
            )
        }

        Spacer(Modifier.height(14.dp))

        val desc = description(descriptionState)
        // The description is stored untrimmed while editing. saveEvent trims it only when sending.
        OutlinedTextField(
            value = desc,
            onValueChange = {
                eventEditorLambda6(descriptionState, it)
            },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 120.dp),
            label = CalEditorSingletons.descriptionLabel,
            leadingIcon = CalEditorSingletons.descriptionIcon,
        )

        // 完成 switch
        if (!readOnly && event.can_edit) {
            // The completion switch writes into the same state that saveEvent sends as the
            // completed value for existing events.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = Icons.Outlined.TaskAlt,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(Modifier.width(14.dp))
                Text(
                    text = "已完成",
                    modifier = Modifier.weight(1f)
                )
                Switch(
                    checked = flag(completedState),
                    onCheckedChange = { setFlag(completedState, it) }
                )
            }
        }

        Spacer(Modifier.height(40.dp))
    }
}

/**
 * Composable lambdas held once in an object, so the text fields receive the same lambda instances
 * on every recomposition.
 */
private object CalEditorSingletons {
    val titleError: @Composable () -> Unit = { Text("标题不能为空") }
    val titleLabel: @Composable () -> Unit = { Text("标题") }
    val titlePlaceholder: @Composable () -> Unit = { Text("输入日历项内容") }
    val descriptionLabel: @Composable () -> Unit = { Text("备注") }
    val descriptionIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.Description, contentDescription = null)
    }
}

// Card content of the event editor: the all-day switch, the start and end time rows,
// the end-before-start warning and the duration chips.
// Declared elsewhere in this file:
//   private fun startValue(state: MutableState<ZonedDateTime>): ZonedDateTime
//   private fun endValue(state: MutableState<ZonedDateTime>): ZonedDateTime
//   private fun allDay(state: MutableState<Boolean>): Boolean
//   private fun setAllDay(state: MutableState<Boolean>, value: Boolean)
//   private fun eventEditorAddMinutes(minutes: Long, startTimeState: MutableState<ZonedDateTime>, endTimeState: MutableState<ZonedDateTime>)
//   private fun setStartPickerField(state: MutableState<String?>, value: String?)
//   private fun setEndPickerField(state: MutableState<String?>, value: String?)
//   private fun TimeRow(label: String, dt: ZonedDateTime, allDay: Boolean, onPickDate: () -> Unit, onPickTime: () -> Unit, danger: Boolean = false)
@Composable
private fun ColumnScope.cardContent(
    endBeforeStart: Boolean,
    allDayState: MutableState<Boolean>,
    startTimeState: MutableState<ZonedDateTime>,
    startPickerField: MutableState<String?>,
    endPickerField: MutableState<String?>,
    endTimeState: MutableState<ZonedDateTime>,
) {
        // The date buttons of both rows set the date-picker target and the time buttons set the
        // time-picker target, each to "start" or "end". EventEditor opens the matching dialog from
        // that value.
        Column(modifier = Modifier.padding(vertical = 6.dp)) {
            // 全天开关
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Outlined.WbSunny,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.width(14.dp))
                Text("全天", modifier = Modifier.weight(1f))
                Switch(
                    checked = allDay(allDayState),
                    onCheckedChange = { setAllDay(allDayState, it) },
                )
            }

            // 开始 / 结束 时间行
            TimeRow(
                label = "开始",
                dt = startValue(startTimeState),
                allDay = allDay(allDayState),
                onPickTime = { setStartPickerField(startPickerField, "start") },
                onPickDate = { setEndPickerField(endPickerField, "start") },
            )
            // The end row turns red when the effective end is strictly before the effective start.
            // An end equal to the start is not flagged.
            TimeRow(
                label = "结束",
                dt = endValue(endTimeState),
                allDay = allDay(allDayState),
                onPickTime = { setStartPickerField(startPickerField, "end") },
                onPickDate = { setEndPickerField(endPickerField, "end") },
                danger = endBeforeStart,
            )
            // The warning only informs the user. Saving is not blocked by it, since saveEvent
            // checks only the title and the busy flag.
            if (endBeforeStart) {
                Text(
                    text = "结束时间要晚于开始时间",
                    modifier = Modifier.padding(start = 54.dp, bottom = 4.dp),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // 时长 chip（仅非全天显示）
            if (!allDay(allDayState)) {
                // The chips are hidden for all-day events, because their times are replaced by
                // 00:00 and 23:59:59 on save anyway.
                Row(
                    modifier = Modifier.padding(start = 50.dp, end = 12.dp, top = 0.dp, bottom = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each chip passes its minute count to eventEditorAddMinutes with both time states.
                    // The half-day chip counts as 240 minutes, which is 4 hours, not 12.
                    listOf("30 分钟" to 30L, "1 小时" to 60L, "2 小时" to 120L, "半天" to 240L)
                        .forEach { (lbl, minutes) ->
                            SuggestionChip(
                                onClick = { eventEditorAddMinutes(minutes, startTimeState, endTimeState) },
                                label = { Text(lbl) },
                            )
                        }
                }
            }
        }

}

/**
 * The end is set from the current start, not added to the old end. With a start of 14:00, the
 * 2-hour chip always gives 16:00, however often it is tapped.
 */
private fun eventEditorAddMinutes(l: Long, state: MutableState<ZonedDateTime>, state1: MutableState<ZonedDateTime>) { setEndValue(state1, startValue(state).plusMinutes(l)) }

@Composable
private fun ColumnScope.eventEditorParticipants(event: CalEvent, participantIds: MutableState<Set<Int>>, state: State<CalViewModel.UiState>, model: CalViewModel) {
    // The header always shows, and its label switches between "add" and a count of the selected
    // ids.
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
        // Chips appear only when some id is selected. Otherwise a hint explains what participants
        // receive.
        if (participantIds.value.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            // Known users first, then picked event participants that are not among the known users.
            val picked = (eventEditorLambda0(state).users.filter { it.id in participantIds.value } +
                event.participants.filter { it.id in participantIds.value && eventEditorLambda0(state).users.none { u -> u.id == it.id } })
            // Each chip's tap removes that person from the selection. The avatar is drawn by
            // PersonAvatar at 20 dp.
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
 * Only p's id leaves the set and the other ids are unchanged. Removing an id that is not present
 * leaves the set as it was.
 */
private fun eventEditorRemoveParticipant(p: CalPerson, participantIds: MutableState<Set<Int>>) { setSelectedIds(participantIds, selectedIds(participantIds) - p.id) }

/**
 * base is the start or end value that was current when the dialog opened. Only its hour and minute
 * change, so the date and zone stay the same.
 */
private fun eventEditorApplyTime(
    base: ZonedDateTime,
    ts: TimePickerState,
    shown: String?,
    start: MutableState<ZonedDateTime>,
    end: MutableState<ZonedDateTime>,
    showTimePicker: MutableState<String?>
) {
    // Seconds and nanos are zeroed, so picking 9:05 gives exactly 09:05:00.
    val picked = base.withHour(ts.hour).withMinute(ts.minute).withSecond(0).withNano(0)
    // Any value other than "start", null included, updates the end; the start goes through
    // setStart, which also receives end.
    if (shown == "start") setStart(start, end, picked) else setEndValue(end, picked)
    // Clearing the target closes the time dialog after the value is applied.
    eventEditorLambda27(showTimePicker, null)
}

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
    // The icon is chosen by comparing the label with "开始", so any other label gets the flag icon.
    Row(
        Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            if (label == "开始") Icons.Outlined.Schedule else Icons.Outlined.Flag,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Spacer(Modifier.width(14.dp))
        Text(label, modifier = Modifier.width(40.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The date button takes the remaining width through weight(1f), which keeps the time
        // button aligned at the right edge.
        TextButton(onClick = onPickDate, modifier = Modifier.weight(1f)) {
            val date = dt.toLocalDate().format(DATE_FMT)
            // dayOfWeek.value runs from 1 (Monday) to 7 (Sunday), so subtracting one indexes
            // WEEK_FULL from 0 to 6.
            val week = WEEK_FULL[dt.dayOfWeek.value - 1]
            Text("$date $week", color = if (danger) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface)
        }
        // All-day rows show only the date, because the time is replaced on save anyway.
        if (!allDay) {
            TextButton(onClick = onPickTime) {
                // Hour and minute are zero-padded to two digits, so 9:05 reads "09:05".
                Text(
                    "%02d:%02d".format(dt.hour, dt.minute),
                    color = if (danger) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleMedium
                )
            }
        }
    }
}

/**
 * Month and day are not zero-padded, so the ninth of March shows as "3月9日" after the year.
 */
private val DATE_FMT = DateTimeFormatter.ofPattern("yyyy年M月d日")
private val WEEK_FULL = listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")

// ==================== 参与人 ====================
@Composable
fun PeoplePicker(
    people: List<CalPerson>,
    model: CalViewModel,
    existing: Set<Int>,
    filter: ((CalPerson) -> Boolean)?,
    onDismiss: () -> Unit,
    onConfirm: (Set<Int>) -> Unit
) {
    // The selection is remembered without keys, so existing is read only when the picker first
    // composes. Later changes to existing do not reset choices made inside the picker.
    val mutableSelected: MutableState<Set<Int>> = remember { mutableStateOf(existing) }

    val query: MutableState<String> = remember { mutableStateOf("") }
    // A null filter lets every person through, because null != false is true. A blank query
    // matches everyone. Otherwise, a person matches on display name or any email value, either as
    // a case-insensitive substring or through pinyinMatch.
    val filtered = people.filter { person ->
        (filter?.invoke(person) != false) && (
        queryText(query).isBlank() ||
                person.displayName.contains(queryText(query), true) ||
                pinyinMatch(queryText(query), person.displayName) ||
                (person.emails.any { it.value.contains(queryText(query), true) }) ||
                (person.emails.any { pinyinMatch(queryText(query), it.value) })
    ) }

    // dismissOnOutsideClick is false, so only the back action, the cancel button or the confirm
    // button close the picker.
    FullScreenDialog(dismissOnOutsideClick = false, currentPageKey = "calPeople", onBack = onDismiss) {
        Column(modifier = Modifier.padding(top = 18.dp)) {
            Row(
                modifier = Modifier.padding(horizontal = 20.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("选择参与者", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                TextButton(
                    // Selects everyone while someone is still unselected, otherwise clears them all
                    onClick = remember(people) {
                        {
                            // This acts on the whole people list, not just the filtered rows. If
                            // anyone is unselected, everyone is added. Otherwise only these
                            // people's ids are removed, and selected ids outside the list stay.
                            setSelectedIds(
                                mutableSelected,
                                if (people.any { it.id !in selectedIds(mutableSelected) })
                                    selectedIds(mutableSelected) + people.map { it.id }
                                else
                                    selectedIds(mutableSelected) - people.map { it.id }.toSet()
                            )
                        }
                    },
                ) {
                    // With an empty people list, the label stays "全选". A click then reaches the
                    // removal branch and changes nothing.
                    Text(
                        if (people.isNotEmpty())
                            (if (people.any { it.id !in selectedIds(mutableSelected) }) "全选" else "取消全选")
                        else "全选"
                    )
                }
            }
            // The query is local to the picker and is not remembered anywhere else. Reopening the
            // picker starts with an empty search.
            OutlinedTextField(
                value = queryText(query),
                onValueChange = remember { { text: String -> setQueryText(query, text) } },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                placeholder = { Text("搜索") },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                singleLine = true,
                shape = RoundedCornerShape(50)
            )
            // The list content is rebuilt when people, model or the filtered result changes. The
            // selection is read through its state object, so toggling a row does not need a new
            // lambda.
            LazyColumn(modifier = Modifier.weight(1f), content = remember<LazyListScope.() -> Unit>(people, model, filtered) { {
                lazyListContent(people, filtered, mutableSelected, model, this)
            } })
            Row(modifier = Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                TextButton(onClick = onDismiss) {
                    Text("取消")
                }
                Spacer(Modifier.width(8.dp))
                Button(onClick = remember(onConfirm) { { confirmSelection(onConfirm, mutableSelected) } }) {
                    Text(if (selectedIds(mutableSelected).isEmpty()) {
                        "确定"
                    } else {
                        "确定（${selectedIds(mutableSelected).size}）"
                    })
                }
            }
        }
    }
}

/** The picker's list: "正在加载成员…" until the users have loaded, then one row per matching person. */
private fun lazyListContent(
    people: List<CalPerson>,
    filtered: List<CalPerson>,
    selected: MutableState<Set<Int>>,
    model: CalViewModel,
    scope: LazyListScope,
) {
    // An empty people list is treated as still loading, so this item also shows when the loaded
    // list is empty.
    if (people.isEmpty()) {
        scope.item(content = ComposableSingletonsCalEditorKt.loadingMembersItem)
        return
    }
    // Items are keyed by person id, so a row keeps its identity when filtering changes positions.
    scope.items(
        count = filtered.size,
        key = ItemKeyOf({ it.id }, filtered),
        contentType = ItemContentTypeOf(ItemKeyDefault, filtered),
    ) { i -> PeoplePickerItem(filtered, i, selected, model) }
}

/**
 * Confirms the current set as a whole. The caller decides whether it replaces or merges with any
 * earlier selection.
 */
private fun confirmSelection(onConfirm: (Set<Int>) -> Unit, selected: MutableState<Set<Int>>) {
    onConfirm(selectedIds(selected))
}

// ==================== 编辑器 ====================

/** The time card of the scroll body ([cardContent]) inside its Card's column. */
@Composable
private fun eventEditorLambda36_2_0_1(
    endBeforeStart: Boolean,
    startState: MutableState<ZonedDateTime>,
    endState: MutableState<ZonedDateTime>,
    allDayState: MutableState<Boolean>,
    timeTarget: MutableState<String?>,
    dateTarget: MutableState<String?>,
    scope: ColumnScope,
) {
    // Argument order differs from cardContent's declaration: timeTarget goes to startPickerField
    // and dateTarget to endPickerField, so the time buttons set the time target and the date
    // buttons set the date target.
    with(scope) { cardContent(endBeforeStart, allDayState, startState, timeTarget, dateTarget, endState) }
}

/** The participants card of the scroll body ([eventEditorParticipants]); a tap on the card opens the picker. */
@Composable
private fun eventEditorLambda36_2_0_3(
    event: CalEvent,
    participantIds: MutableState<Set<Int>>,
    uiState: State<CalViewModel.UiState>,
    model: CalViewModel,
    scope: ColumnScope,
) {
    // Runs eventEditorParticipants in the Card's column scope so its layout sits inside the card.
    with(scope) { eventEditorParticipants(event, participantIds, uiState, model) }
}

/** Local date of a date picker's UTC-midnight millis, and back. */
private fun pickerMillis(d: LocalDate): Long = d.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
/**
 * The picker's millis stand for midnight UTC of the chosen day. Reading them back in UTC keeps the
 * local date from shifting by the device's offset.
 */
private fun pickerDate(ms: Long): LocalDate = Instant.ofEpochMilli(ms).atZone(ZoneOffset.UTC).toLocalDate()

/**
 * Full-screen editor for a new event ([event] null, starting on [day] at the next full hour) or an
 * existing one. "保存" goes through [CalViewModel.save]; the editor closes once the server accepts.
 * [snack] is the calendar's: its messages (a refused save among them) show over the editor too.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EventEditor(model: CalViewModel, event: CalEvent?, day: LocalDate, snack: SnackbarHostState, onDismiss: () -> Unit) {
    // For a new event, an empty CalEvent supplies the default title, description, participants and
    // completed flag.
    val isNew = event == null
    val base = event ?: CalEvent()
    // Collected once here, the UiState is passed down as a State so children read its latest users
    // and busy flag.
    val uiState = model.ui.collectAsState()
    val requester = remember { FocusRequester() }
    val titleState = remember { mutableStateOf(base.title) }
    val titleErrorState = remember { mutableStateOf(false) }
    val descriptionState = remember { mutableStateOf(base.description) }
    // New events start at the next full hour on day. If it is 14:37 now, the start is 15:00 and
    // the end is 16:00. At 23:10, plusHours(1) rolls the start to 00:00 of the following day.
    val startState = remember {
        mutableStateOf(
            if (isNew) day.atTime(LocalTime.now().truncatedTo(ChronoUnit.HOURS)).plusHours(1).atZone(model.zone)
            else Instant.ofEpochMilli(base.start).atZone(model.zone)
        )
    }
    // Reads startState right after it is created, so a new event always begins one hour long.
    val endState = remember {
        mutableStateOf(if (isNew) startState.value.plusHours(1) else Instant.ofEpochMilli(base.end).atZone(model.zone))
    }
    // An event saved as all-day runs from 00:00 to 23:59:59 (see effectiveStart/effectiveEnd).
    val allDayState = remember {
        // New events always open with all-day off. Existing ones open as all-day only when both
        // times match the values effectiveStart and effectiveEnd write.
        mutableStateOf(!isNew && startState.value.toLocalTime() == LocalTime.MIDNIGHT &&
            endState.value.toLocalTime() == LocalTime.of(23, 59, 59))
    }
    // The selection starts as the ids of the event's stored participants, which is empty for a new
    // event.
    val selectedIdsState = remember { mutableStateOf(base.participants.map { it.id }.toSet()) }
    val flagState = remember { mutableStateOf(base.completed) }
    val showPeople = remember { mutableStateOf(false) }
    // timeTarget and dateTarget hold "start", "end" or null. They decide which dialog below is
    // shown and which value it edits.
    val timeTarget = remember { mutableStateOf<String?>(null) }
    val dateTarget = remember { mutableStateOf<String?>(null) }
    // Only an existing event without edit rights is read-only. It then has no save button and no
    // completion switch.
    val readOnly = !isNew && !base.can_edit
    // The check compares effective values, so an all-day event whose start and end fall on the
    // same date is never flagged.
    val endBeforeStart = effectiveEnd(model, allDayState, endState)
        .isBefore(effectiveStart(model, allDayState, startState))

    // Only a new event takes focus on the title field when the editor first opens.
    LaunchedEffect(Unit) { if (isNew) requester.requestFocus() }
    // Users are fetched only when the picker opens and none are loaded yet. Reopening it after a
    // load does not fetch again.
    LaunchedEffect(showPeople.value) {
        if (showPeople.value && uiState.value.users.isEmpty()) model.loadUsers()
    }

    FullScreenDialog(currentPageKey = "calEditor", onBack = onDismiss) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(if (isNew) "新建日程" else "编辑日程") },
                    navigationIcon = {
                        IconButton(onClick = onDismiss, content = ComposableSingletonsCalEditorKt.closeIcon)
                    },
                    actions = {
                        if (!readOnly) saveAction(
                            uiState.value.busy, model, isNew, base, onDismiss, uiState,
                            titleState, titleErrorState, descriptionState, allDayState,
                            startState, endState, selectedIdsState, flagState,
                        )
                    },
                )
            },
            snackbarHost = { SnackbarHost(snack) },
        ) { pad ->
            eventEditorLambda36_2(
                requester, readOnly, base, titleState, titleErrorState, endBeforeStart,
                startState, endState, allDayState, timeTarget, dateTarget, showPeople,
                selectedIdsState, uiState, model, descriptionState, flagState, pad,
            )
        }
    }

    // The signed-in user is left out of the pickable list. Confirming replaces the whole selection
    // with the picker's set, then closes the picker.
    if (showPeople.value) {
        PeoplePicker(
            people = uiState.value.users.filter { it.id != uiState.value.me },
            model = model,
            existing = selectedIds(selectedIdsState),
            filter = null,
            onDismiss = { eventEditorLambda30(showPeople, false) },
            onConfirm = { ids ->
                setSelectedIds(selectedIdsState, ids)
                eventEditorLambda30(showPeople, false)
            },
        )
    }

    // The date dialog reads the value it edits once when it opens. The chosen date replaces only
    // the date part and keeps the time and zone.
    dateTarget.value?.let { target ->
        val current = if (target == "start") startValue(startState) else endValue(endState)
        // The picker state is remembered while the dialog stays open, so its initial date comes
        // from the value at the moment it opened.
        val dateState = rememberDatePickerState(initialSelectedDateMillis = pickerMillis(current.toLocalDate()))
        DatePickerDialog(
            onDismissRequest = { setEndPickerField(dateTarget, null) },
            confirmButton = {
                TextButton(
                    onClick = {
                        dateState.selectedDateMillis?.let { ms ->
                            val picked = current.with(pickerDate(ms))
                            // A new start date keeps the event's length; a new end date moves only the end.
                            if (target == "start") setStart(startState, endState, picked) else setEndValue(endState, picked)
                        }
                        setEndPickerField(dateTarget, null)
                    },
                    content = ComposableSingletonsCalEditorKt.datePickerConfirmText,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { setEndPickerField(dateTarget, null) },
                    content = ComposableSingletonsCalEditorKt.datePickerCancelText,
                )
            },
        ) { DatePicker(state = dateState) }
    }

    // The time dialog opens in 24-hour mode, at the hour and minute of the start or end being
    // edited.
    timeTarget.value?.let { target ->
        val current = if (target == "start") startValue(startState) else endValue(endState)
        val ts = rememberTimePickerState(initialHour = current.hour, initialMinute = current.minute, is24Hour = true)
        // Dismissing or cancelling only clears the target. The edited time changes only through
        // eventEditorApplyTime on confirm.
        AlertDialog(
            onDismissRequest = { eventEditorLambda27(timeTarget, null) },
            confirmButton = {
                TextButton(
                    onClick = { eventEditorApplyTime(current, ts, target, startState, endState, timeTarget) },
                    content = ComposableSingletonsCalEditorKt.timePickerConfirmText,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { eventEditorLambda27(timeTarget, null) },
                    content = ComposableSingletonsCalEditorKt.timePickerCancelText,
                )
            },
            text = { TimePicker(state = ts) },
        )
    }
}
