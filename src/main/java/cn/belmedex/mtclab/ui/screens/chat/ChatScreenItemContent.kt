/*
 * Builds the composable content for one position of a lazy chat list, holding every state holder,
 * repository, view model and player a row needs as constructor fields. Invoking it with an index
 * picks the message, decides whether a time note comes first, and draws an optional selection dot
 * beside a MessageRow. MessageRow receives small handler and action objects, each wrapped in
 * remember so they persist across recompositions and are rebuilt only when their keys change.
 * While select mode is on, a full-size overlay takes taps so that a tap toggles selection instead
 * of reaching the row's own controls.
 */
package cn.belmedex.mtclab.ui.screens.chat

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.TextFieldValue
import cn.belmedex.mtclab.chat.ChatConv
import cn.belmedex.mtclab.chat.ChatMsg
import cn.belmedex.mtclab.chat.ChatRepository
import cn.belmedex.mtclab.chat.SendProgress
import cn.belmedex.mtclab.chat.Transcript
import cn.belmedex.mtclab.ui.viewmodel.ChatViewModel
import kotlinx.coroutines.CoroutineScope
import androidx.compose.ui.platform.SoftwareKeyboardController

/** Renders one chat row (and its time separator) of the message list. */
class ChatScreenItemContent(
    val items: List<ChatMsg>,
    val reversed: List<ChatMsg>,
    val highlightId: MutableState<Int?>,
    val selecting: MutableState<Boolean>,
    val selected: MutableState<Set<Int>>,
    val repo: ChatRepository,
    val keyboard: SoftwareKeyboardController?,
    val isGroup: Boolean,
    val st: State<ChatRepository.State>,
    val scope: CoroutineScope,
    val ctx: Context,
    val conv: ChatConv,
    val viewModel: ChatViewModel,
    val player: VoicePlayer,
    val rc: Map<Int, Int>,
    val progress: State<Map<Int, SendProgress>>,
    val transcripts: State<Map<Int, Transcript>>,
    val forwardIds: MutableState<List<Int>>,
    val panel: MutableState<Boolean>,
    val emojiPanel: MutableState<Boolean>,
    val focusRequester: FocusRequester,
    val tfv: MutableState<TextFieldValue>,
    val atIds: MutableState<Set<String>>,
    val voiceMode: MutableState<Boolean>,
    val recordOpen: MutableState<ChatMsg?>,
    val readersOf: MutableState<ChatMsg?>,
    val viewer: MutableState<ChatMsg?>,
    val videoMsg: MutableState<ChatMsg?>,
    val replyTo: MutableState<ChatMsg?>,
) {
    /**
     * Called once per list position; idx must be a valid index into items, since the plain list
     * lookup throws otherwise.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope, idx: Int) {
        val m = items[idx]
        // The neighbour comes from reversed at idx + 1, and getOrNull yields null past the end,
        // which forces the time note to show; for example, at values of 1,000,000 and 600,000
        // differ by 400,000 ms, above 300,000, so a note appears.
        val newer = reversed.getOrNull(idx + 1)
        // The background is tinted only when this message's id equals highlightId and is
        // transparent otherwise; since highlightId holds a single value, at most one row is
        // tinted.
        Column(
            Modifier
                .background(if (highlightId.value == m.id) Color(0x40FFC300) else Color.Transparent),
        ) {
            // Time note when the gap to the following entry exceeds five minutes
            if (newer == null || m.at - newer.at > 300_000L) CenterNote(chatTime(m.at))
            // System entries, recalled messages and ids of zero or below cannot be selected; the
            // flag is passed to the dot and also enables the overlay's click.
            val selectable = m.kind != "system" && !m.recalled && m.id > 0
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (selecting.value) SelectDot(selected.value.contains(m.id), selectable)
                Box(Modifier.weight(1f)) {
                    // Reading st.value here ties this Box to repository state, so a state change
                    // recomposes the row.
                    val state = st.value
                    // Arguments are positional and must follow MessageRow's parameter order;
                    // progress and transcript are map lookups by message id and are null when the
                    // id has no entry.
                    MessageRow(
                        repo,
                        state,
                        m,
                        remember { ForwardMessageAction(forwardIds) },
                        remember(keyboard) { SelectFromMessageAction(keyboard, selecting, selected, panel, emojiPanel) },
                        remember(isGroup, st, keyboard) {
                            // This action is rebuilt only when isGroup, st or keyboard changes;
                            // the other holders it captures are the same objects for the life of
                            // this instance.
                            InsertMentionAction(isGroup, focusRequester, keyboard, st, tfv, atIds, voiceMode)
                        },
                        remember(scope, ctx, repo) { FavoriteLauncher(scope, ctx, repo) },
                        remember { RecordOpenHandler(recordOpen) },
                        receiptOf(conv, rc, st, m),
                        remember(conv) { ReadersOfHandler(conv, readersOf) },
                        remember { ViewerHandler(viewer) },
                        remember { VideoMsgHandler(videoMsg) },
                        progress.value[m.id],
                        remember { ReplyToHandler(replyTo) },
                        remember(viewModel) { RecallMessageAction(viewModel) },
                        remember(viewModel) { DeleteMessageAction(viewModel) },
                        remember(viewModel) { HideTranscriptAction(viewModel) },
                        remember { SetInputAction(tfv) },
                        player,
                        transcripts.value[m.id],
                        remember(viewModel) { TranscribeMessageAction(viewModel) },
                        remember(viewModel) { ResendMessageAction(viewModel) },
                    )
                    // The overlay exists only while selecting; matchParentSize makes it cover the
                    // whole MessageRow, and the null indication means no ripple is drawn.
                    if (selecting.value) {
                        // Overlay that takes taps while in select mode
                        val selectSemantics = remember(m) { ContentDescriptionSetter(m, selected) }
                        // Remembered so the same interaction source survives recomposition of this
                        // item.
                        val interaction = remember { MutableInteractionSource() }
                        // The toggle handler is enabled only for selectable messages, and it is
                        // rebuilt when the message or context changes.
                        Box(
                            Modifier.matchParentSize()
                                .semantics(properties = selectSemantics)
                                .then(remember(m, ctx) { ToggleSelectAction(m, ctx, selected) }.let { oc ->
                                    Modifier.clickable(interaction, null, selectable, onClick = oc)
                                }),
                        )
                    }
                }
            }
        }
    }
}
