/*
 * Shows one kind and label pair as a filter chip, selected when the home state's kind equals the
 * pair's kind.
 */
package cn.belmedex.mtclab.labrec

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

internal class LrPairChipItem(
    private val items: List<Pair<String, String>>,
    private val vm: LrHomeViewModel,
    private val state: State<LrHomeState>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val (kind, label) = items[i]
        // The click handler is remembered on vm and kind only, so a change to the label alone
        // keeps the same handler.
        FilterChip(
            selected = state.value.kind == kind,
            onClick = remember(vm, kind) { LrPairChipClick(vm, kind) },
            label = LrPairChipLabel(label),
        )
    }
}
