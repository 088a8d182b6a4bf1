package cn.belmedex.mtclab.wenxian

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Question input, deep-thinking chip and send or stop button of the AI panel.
@Composable
private fun AiPanelContent(
    readerState: WxReaderState,
    model: WxReaderViewModel,
    questionState: MutableState<String>,
    deepState: MutableState<Boolean>,
    sharedPreferences: SharedPreferences
) {
    val remainingCount = readerState.left
    // Zero and any negative count both show the warning. The check only drives the text below.
    val isRateLimited = remainingCount <= 0
    val hasMessages = readerState.msgs.isNotEmpty()

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Input field
        TextField(
            value = aiPanelLambda2(questionState),
            onValueChange = { newValue -> aiPanelLambda3(questionState, newValue) },
            modifier = Modifier.fillMaxWidth(),
            placeholder = {
                Text(text = "提问…")
            },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Default),
            singleLine = false,
            maxLines = 6,
            minLines = 1,
            colors = TextFieldDefaults.colors(
                focusedContainerColor = Color.Transparent,
                unfocusedContainerColor = Color.Transparent,
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent
            )
        )

        Row(
            modifier = Modifier.padding(start = 8.dp, end = 6.dp, bottom = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            val isDeepThinking = aiPanelLambda6(deepState)
            // The click handler toggles deepState first and then reads it back into the "deep"
            // preference. That way the stored value always matches the new chip state. apply()
            // writes in the background, so the click does not wait on storage.
            FilterChip(
                selected = isDeepThinking,
                onClick = {
                    aiPanelLambda7(deepState, !aiPanelLambda6(deepState))
                    sharedPreferences.edit().putBoolean("deep", aiPanelLambda6(deepState)).apply()
                },
                label = { Text(text = "深度思考") },
                leadingIcon = {
                    Icon(
                        imageVector = Icons.Default.Psychology,
                        contentDescription = "深度思考"
                    )
                }
            )

            // The weighted spacer takes the free width and pushes the warning, clear and send
            // controls to the row's end.
            Spacer(modifier = Modifier.weight(1f))

            // Rate-limit warning text
            if (isRateLimited) {
                Text(
                    text = "今天的提问次数已用完，明天再来",
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(end = 8.dp)
                )
            }

            // Clear button (shown when has messages and not busy)
            if (hasMessages && !readerState.busy) {
                // Clearing is hidden while busy, so the chat cannot be emptied during an answer.
                IconButton(onClick = { model.clearChat() }) {
                    Icon(
                        imageVector = Icons.Default.DeleteSweep,
                        contentDescription = "清空",
                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }

            // Send / Stop button

            val onSendOrStop = {
                if (readerState.busy) {
                    // While busy, this same button stops the running answer instead of sending, so
                    // a new question cannot start over one in progress.
                    model.stop()
                } else {
                    // The question is read and passed to ask before aiPanelLambda3 resets it to
                    // "", so ask gets the typed text. Swapping these two calls would send the
                    // emptied value instead.
                    model.ask(aiPanelLambda2(questionState), aiPanelLambda6(deepState))
                    aiPanelLambda3(questionState, "")
                }
            }

            // The error colour marks the button as stop while busy. When idle it falls back to the
            // default filled colours.
            val buttonColors = if (readerState.busy) {
                IconButtonDefaults.filledIconButtonColors(
                    containerColor = MaterialTheme.colorScheme.error
                )
            } else {
                IconButtonDefaults.filledIconButtonColors()
            }

            FilledIconButton(
                onClick = onSendOrStop,
                colors = buttonColors
            ) {
                Icon(
                    imageVector = if (readerState.busy) {
                        Icons.Default.Stop
                    } else {
                        Icons.AutoMirrored.Filled.Send
                    },
                    contentDescription = if (readerState.busy) "停止" else "发送"
                )
            }
        }
    }
}
