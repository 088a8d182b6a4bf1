/*
 * Click handler that passes one chosen user, along with the mention map and the text and candidate
 * states, to pickMention.
 */
package cn.belmedex.mtclab.ui.screens.bbs

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.text.input.TextFieldValue
import cn.belmedex.mtclab.bbs.BUser

internal class PickMentionClick(
    private val u: BUser,
    private val mentions: SnapshotStateMap<String, Int>,
    private val textDelegate: MutableState<TextFieldValue>,
    private val candidatesDelegate: MutableState<List<BUser>>,
) : Function0<Unit> {
    override fun invoke() {
        // No logic of its own: every click forwards the same captured user and states.
        pickMention(mentions, textDelegate, candidatesDelegate, u)
    }
}
