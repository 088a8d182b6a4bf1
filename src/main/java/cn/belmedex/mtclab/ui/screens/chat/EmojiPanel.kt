/*
 * Renders a fixed-height emoji picker whose scrolling grid fills the panel while the delete and
 * send buttons float over its bottom-right corner. Each group becomes a full-width header row
 * followed by one square cell per emoji, and tapping a cell hands that emoji to onPick. The panel
 * keeps no state: the caller supplies the recent list and canSend and handles every callback.
 */
package cn.belmedex.mtclab.ui.screens.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Backspace
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Emoji-only picker: recently used group first, then themed groups. */
@Composable
fun EmojiPanel(
    recent: List<String>,
    canSend: Boolean,
    onPick: (String) -> Unit,
    onDelete: () -> Unit,
    onSend: () -> Unit
) {
    // This one palette lookup supplies every color below: inputBar for the panel, sub for headers
    // and the disabled label, and input and green for the buttons.
    val c = wxColors()
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(290.dp)
            .background(c.inputBar)
    ) {
        // The 64dp bottom padding is more than the 52dp the overlaid buttons take (40dp tall plus
        // a 12dp offset), so the last emoji row can scroll clear of them.
        LazyVerticalGrid(
            // Adaptive columns with a 46dp minimum cell width.
            columns = GridCells.Adaptive(minSize = 46.dp),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 10.dp, top = 4.dp, end = 10.dp, bottom = 64.dp)
        ) {
            // The recent group is added in front only when it is non-empty, so an empty list
            // produces no header.
            val groups: List<Pair<String, List<String>>> =
                (if (recent.isNotEmpty()) listOf("最近使用" to recent) else emptyList()) + Emoji.GROUPS
            // Labels must be unique across groups, because a repeated label would repeat the
            // "h_$label" key and the lazy grid rejects duplicate keys.
            groups.forEach { (label, list) ->
                item(key = "h_$label", span = { GridItemSpan(maxLineSpan) }) {
                    Text(
                        label,
                        color = c.sub,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(start = 6.dp, top = 10.dp, bottom = 4.dp)
                    )
                }
                // The label prefix keeps keys distinct when one emoji appears in both the recent
                // group and a themed group, but an emoji repeated within one list would still
                // collide.
                items(list, key = { "$label$it" }) { e ->
                    Box(
                        modifier = Modifier
                            .aspectRatio(1f)
                            .clip(RoundedCornerShape(8.dp))
                            .clickable { onPick(e) },
                        contentAlignment = Alignment.Center
                    ) { Text(e, fontSize = 27.sp) }
                }
            }
        }

        // Bottom-right: ⌫ delete + 发送 send, side by side in fixed sizes.
        Row(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 12.dp, bottom = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The delete key is always enabled and only reports the tap, leaving what gets removed
            // to the caller.
            Box(
                modifier = Modifier
                    .size(width = 56.dp, height = 40.dp)
                    .shadow(2.dp, RoundedCornerShape(6.dp))
                    .clip(RoundedCornerShape(6.dp))
                    .background(c.input)
                    .clickable { onDelete() },
                contentAlignment = Alignment.Center
            ) { Icon(Icons.AutoMirrored.Outlined.Backspace, contentDescription = "删除", tint = c.text) }

            // When canSend is false the button falls back to the input background and its click is
            // disabled, so onSend cannot fire.
            Box(
                modifier = Modifier
                    .size(width = 64.dp, height = 40.dp)
                    .shadow(2.dp, RoundedCornerShape(6.dp))
                    .clip(RoundedCornerShape(6.dp))
                    .background(if (canSend) c.green else c.input)
                    .clickable(enabled = canSend) { onSend() },
                contentAlignment = Alignment.Center
            ) {
                Text("发送", color = if (canSend) Color.White else c.sub, fontSize = 15.sp)
            }
        }
    }
}
