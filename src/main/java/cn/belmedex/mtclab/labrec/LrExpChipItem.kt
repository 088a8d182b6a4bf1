/*
 * Draws one experiment as a filter chip whose selection mirrors the files experiment held in the
 * shared home state.
 */
package cn.belmedex.mtclab.labrec

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

internal class LrExpChipItem(
    private val items: List<LrExp>,
    private val vm: LrHomeViewModel,
    private val state: State<LrHomeState>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val exp = items[i]
        // The null check means a null filesExp never selects a chip, and reading state.value here
        // recomposes the chip when the state changes.
        FilterChip(
            selected = state.value.filesExp != null && state.value.filesExp == exp.id,
            onClick = remember(vm, state, exp) { LrExpChipClick(vm, exp, state) },
            label = LrExpChipLabel(exp),
        )
    }
}
