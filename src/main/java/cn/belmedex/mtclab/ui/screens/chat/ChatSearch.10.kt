package cn.belmedex.mtclab.ui.screens.chat

import android.graphics.Bitmap
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import cn.belmedex.mtclab.chat.ChatMsg
import cn.belmedex.mtclab.chat.ChatRepository

// This file holds one part of the chat search screen's top-level helpers. It covers the
// per-row content of the conversation search list, the text setters used by the search
// fields, and a bitmap accessor. It relies on MsgResultRow, declared elsewhere:
// private fun MsgResultRow(repository: ChatRepository, state: ChatRepository.State, msg: ChatMsg, query: String, label: String?, conv: ChatConv?, onClick: () -> Unit)

private fun setGlobalQuery(s: MutableState<String>, v: String) { s.value = v }
private fun setConvQuery(s: MutableState<String>, v: String) { s.value = v }
private fun setConvSearchQuery(s: MutableState<String>, v: String) { s.value = v }
private fun currentBitmap(state: androidx.compose.runtime.State<Bitmap?>) = state.value

// Conversation-scoped search result row: shown without label or conversation. A tap on an
// image hit goes to [onImage], on a video hit to [onVideo], and otherwise jumps to the
// message by its id.
@Composable
private fun ConvSearchItem(pager: SearchPager, repository: ChatRepository, state: ChatRepository.State, query: String, onImage: (ChatMsg) -> Unit, onVideo: (ChatMsg) -> Unit, onJump: (String) -> Unit, scope: LazyItemScope, index: Int) {
    // index must lie within pager.items, or this lookup throws.
    val m = pager.items[index]
    // Keyed on the message and every callback, so the click lambda is rebuilt when any changes and
    // reused otherwise.
    val onClick = remember(m, onImage, onVideo, onJump) {
        {
            // Image is tested before isVideo, so a message matching both goes to onImage; only
            // hits that are neither jump by id.
            if (m.kind == "image") onImage(m)
            else if (m.isVideo) onVideo(m)
            else onJump(m.id)
        }
    }
    MsgResultRow(repository, state, m, query, label = null, conv = null, onClick = onClick)
}
