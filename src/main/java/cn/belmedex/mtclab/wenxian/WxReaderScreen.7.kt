package cn.belmedex.mtclab.wenxian

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun AiPanel(model: WxReaderViewModel, state: WxReaderState, onJump: (Int) -> Unit) {
    // Runs once each time the panel enters composition.
    LaunchedEffect(Unit) { model.loadChat() }
    val draft = rememberSaveable { mutableStateOf("") }
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences("wenxian", 0) }
    // Read once when first composed, so later changes to the "deep" preference elsewhere don't
    // reach this state.
    val deepThinking = remember { mutableStateOf(prefs.getBoolean("deep", false)) }
    val listState = rememberLazyListState()
    // Keyed on the last message length as well, so the list keeps following a message whose
    // content grows in place.
    val lastLen = state.msgs.lastOrNull()?.content?.length
    LaunchedEffect(state.msgs.size, lastLen) {
        // The huge offset scrolls to the end of the last item rather than its top, so a long,
        // growing answer stays visible at its newest text.
        if (state.msgs.isNotEmpty()) listState.scrollToItem(state.msgs.size - 1, Int.MAX_VALUE / 2)
    }
    val base = LocalUriHandler.current
    val handler = remember(base) {
        object : UriHandler {
            override fun openUri(uri: String) {
                // Page links in answers carry a page number. One that doesn't parse as an Int is
                // dropped instead of being handed to the system handler.
                if (uri.startsWith("wxpage:")) uri.removePrefix("wxpage:").toIntOrNull()?.let(onJump)
                else base.openUri(uri)
            }
        }
    }
    Column(Modifier.fillMaxSize()) {
        Box(Modifier.weight(1f)) {
            // Loading is checked before emptiness, so the quick-question view never appears before
            // the saved chat has loaded.
            when {
                !state.chatLoaded -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                state.msgs.isEmpty() -> Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text(
                        "AI 会读完整篇论文再回答，答案里的页码可以点击跳转。",
                        color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp
                    )
                    // Quick questions are laid out two per row, each taking an equal share. An odd
                    // count leaves one chip alone in the last row.
                    WX_QUICK.chunked(2).forEach { row ->
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            row.forEach { (label, q) ->
                                SuggestionChip(
                                    onClick = { model.ask(q, deepThinking.value) }, label = { Text(label) },
                                    modifier = Modifier.weight(1f)
                                )
                            }
                        }
                    }
                }
                else -> CompositionLocalProvider(LocalUriHandler provides handler) {
                    aiPanelProvidedContent(listState, state, model)
                }
            }
        }
        Surface(tonalElevation = 2.dp) {
            Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp).navigationBarsPadding()) {
                // A quote is attached only when it is non-empty. Tapping the chip discards it by
                // resetting to an empty WxPending.
                if (state.pending.quote.isNotEmpty()) {
                    InputChip(
                        selected = false, onClick = { model.setPending(WxPending()) },
                        label = {
                            Text(
                                "「${state.pending.quote}」${state.pending.page?.let { " p.$it" } ?: ""}",
                                maxLines = 1, overflow = TextOverflow.Ellipsis
                            )
                        },
                        trailingIcon = { Icon(Icons.Filled.Close, null, Modifier.size(16.dp)) }
                    )
                }
                Surface(
                    shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surface,
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
                ) {
                    aiPanelSurfaceContent(draft, prefs, state, model, deepThinking)
                }
            }
        }
    }
}
