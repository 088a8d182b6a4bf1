package cn.belmedex.mtclab.wenxian

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

// One scope filter chip; items hold (scope key, label) pairs and the chip is
// selected when the screen state's scope equals its key.
class ChipItemContent(
    private val items: kotlin.collections.List<Pair<String, String>>,
    private val vm: WxLibraryViewModel,
    private val st: State<WxLibState>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val p = items[index]
        val key = p.first
        val label = p.second
        // Read from state on each composition, so changing scope reselects chips without
        // rebuilding items.
        val selected = st.value.scope == key
        // Keyed on the chip's key so a reused slot sets its own scope, not a stale one.
        FilterChip(selected = selected, onClick = remember(vm, key) { { vm.setScope(key) } },
            label = { Text(label) })
    }
}
