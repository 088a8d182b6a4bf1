package cn.belmedex.mtclab.cal

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.TaskAlt
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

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
    startState: MutableState<Boolean>,
    endState: MutableState<Boolean>,
    allDayState: MutableState<Boolean>,
    repeatState: MutableState<Boolean>,
    remindState: MutableState<Boolean>,
    expandedState: MutableState<Boolean>,
    dateState: MutableState<Boolean>,
    timeState: State<String>,
    model: CalViewModel,
    descriptionState: MutableState<String>,
    completedState: MutableState<Boolean>,
    pad: PaddingValues
) {
    // The scaffold padding comes before verticalScroll, so it stays fixed outside the scrolling
    // area. The second padding comes after it, so those margins scroll with the content.
    Column(
        modifier = Modifier
            .padding(pad)
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        val title = eventEditorLambda2(titleState)
        val clearVisible = eventEditorLambda32(clearVisibleState)
        // Error hint shown under the title while the title is flagged invalid
        val errorText: (@Composable () -> Unit)? =
            if (clearVisible) CalEditorSingletons.titleError else null

        // Each edit stores the new text and passes false for clearVisibleState, so the empty-title
        // error goes away on the first keystroke and comes back only when something else sets the
        // flag to true.
        OutlinedTextField(
            value = title,
            onValueChange = {
                eventEditorLambda3(titleState, it)
                eventEditorLambda33(clearVisibleState, false)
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
            // this is the Card's ColumnScope. Passing it lets the helper place its rows with
            // column modifiers inside the card.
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
                    // The whole card is the click target. A tap anywhere on it passes true for
                    // expandedState, including taps on the helper's content.
                    eventEditorLambda30(expandedState, true)
                },
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f)
            ),
            shape = RoundedCornerShape(16.dp)
        ) {
            // This passes the Card's ColumnScope, as the first card does.
            eventEditorLambda36_2_0_3(
                event,
                dateState,
                timeState,
                model,
                this
            )
        }

        Spacer(Modifier.height(14.dp))

        val desc = eventEditorLambda5(descriptionState)
        // The field is not singleLine, so it grows with its text from a 120 dp minimum.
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
            // This row is composed only when the editor is writable and the event allows editing.
            // Otherwise completedState cannot be changed from this screen.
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
                // The weight takes the leftover width, which pushes the Switch to the trailing
                // edge.
                Text(
                    text = "已完成",
                    modifier = Modifier.weight(1f)
                )
                Switch(
                    checked = eventEditorLambda17(completedState),
                    onCheckedChange = { eventEditorLambda18(completedState, it) }
                )
            }
        }

        // This leaves 40 dp of space below the last control at the end of the scroll.
        Spacer(Modifier.height(40.dp))
    }
}

/**
 * These lambdas are created once in an object, so every recomposition passes the same instances to
 * the text fields.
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
