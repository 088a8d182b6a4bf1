/*
 * For each list index, this casts the item to CalEvent and draws an EventCard for that day,
 * passing open and completion-toggle callbacks kept by remember.
 */
package cn.belmedex.mtclab.cal

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import java.time.LocalDate

// Renders one event card of a day in the agenda list.
class AgendaItemContent(
    private val items: List<Any?>,
    private val vm: CalViewModel,
    private val date: LocalDate?,
    private val onOpen: (CalEvent) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val event = items[index] as CalEvent
        // The date must be set when a card is composed, or this throws.
        val day = date!!
        val open = remember(onOpen, event) { { onOpen(event) } }
        val toggle = remember(vm, event) { AgendaToggleAction(vm, event) }
        EventCard(
            vm,
            event,
            day,
            open,
            toggle,
        )
    }
}
