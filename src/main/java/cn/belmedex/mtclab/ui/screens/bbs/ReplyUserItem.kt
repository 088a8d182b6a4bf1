/*
 * Renders one pickable mention candidate as a rounded pill holding an avatar and a name. Each call
 * takes the user at the given index of items. It builds a click handler from that user, the shared
 * mentions map, the text field state and the candidate list state, all owned by the caller.
 */
package cn.belmedex.mtclab.ui.screens.bbs

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.input.TextFieldValue
import cn.belmedex.mtclab.bbs.BUser

internal class ReplyUserItem(
    private val items: List<BUser>,
    private val colors: BbsColors,
    private val textState: MutableState<TextFieldValue>,
    private val mentions: SnapshotStateMap<String, Int>,
    private val candidatesState: MutableState<List<BUser>>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items; an out-of-range index throws.
        val u = items[index]
        // Keyed on textState and u, so a new handler is built only when either of them changes.
        val onClick = remember(textState, u) {
            PickMentionClick(u, mentions, textState, candidatesState)
        }
        Row(
            Modifier.clip(RoundedCornerShape(16.dp)).background(colors.accentSoft)
                .clickable(onClick = onClick)
                .padding(start = 4.dp, top = 4.dp, end = 10.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BbsAvatar(u.avatar, u.name, 22.dp)
            Spacer(Modifier.width(5.dp))
            // A null name renders as empty text instead of failing.
            Text(u.name.orEmpty(), color = colors.text, fontSize = 13.sp)
        }
    }
}
