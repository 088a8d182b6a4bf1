/*
 * Renders one experiment from items as a full-width elevated card with 16dp rounded corners. The
 * card's body is built by LrExpCardBody from the experiment and the view model.
 */
package cn.belmedex.mtclab.labrec

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ElevatedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class LrExpCardItem(
    private val items: List<LrExp>,
    private val onExp: (LrExp) -> Unit,
    private val vm: LrHomeViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val exp = items[i]
        // The click handler is remembered with onExp and exp as keys, so it is rebuilt only when
        // the callback or the experiment at this index changes.
        ElevatedCard(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = remember(onExp, exp) { LrExpClick(onExp, exp) }),
            shape = RoundedCornerShape(16.dp),
            content = LrExpCardBody(exp, vm),
        )
    }
}
