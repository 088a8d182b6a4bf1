/*
 * Renders one submission as a full-width outlined card with 14dp rounded corners and content built
 * by LrSubCardBody. Clicks are handled by an LrSubClick built from onSub and the submission.
 */
package cn.belmedex.mtclab.labrec

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class LrSubItem(
    private val items: List<LrSub>,
    private val onSub: (LrSub) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val sub = items[i]
        // Keying remember on onSub and sub rebuilds the click handler only when either of them
        // changes, not on every recomposition.
        OutlinedCard(
            modifier = Modifier.fillMaxWidth().clickable(onClick = remember(onSub, sub) { LrSubClick(onSub, sub) }),
            shape = RoundedCornerShape(14.dp),
            content = LrSubCardBody(sub),
        )
    }
}
