/*
 * For each list index, this casts the item to CalEvent and draws an EventCard dated by the UI
 * state's selected day, with open and completion-toggle callbacks kept by remember across
 * recomposition.
 */
package cn.belmedex.mtclab.cal

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

// Renders one event card of the selected day below the month view.
class MonthItemContent(
    private val items: List<Any?>,
    private val vm: CalViewModel,
    private val ui: CalViewModel.UiState,
    private val onOpen: (CalEvent) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val event = items[index] as CalEvent
        val open = remember(onOpen, event) { { onOpen(event) } }
        // Rebuilt only when vm or event changes.
        val toggle = remember(vm, event) { MonthToggleAction(vm, event) }
        EventCard(
            vm,
            event,
            ui.selected,
            open,
            toggle,
        )
    }
}
