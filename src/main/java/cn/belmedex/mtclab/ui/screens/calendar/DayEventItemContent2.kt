/*
 * Builds a lazy-list item body that casts items[index] to CalendarEventSimple and shows it in a
 * DayEventCard without passing showTime, so the card's default applies; a click passes the event's
 * id on.
 */
package cn.belmedex.mtclab.ui.screens.calendar

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import cn.belmedex.mtclab.data.model.CalendarEventSimple

/**
 * The list is read when the lambda runs, so each requested index must hold a CalendarEventSimple,
 * or the cast throws.
 */
internal fun DayEventItemContent2(
    items: List<Any?>,
    onEventClick: (eventId: Int) -> Unit,
): @Composable LazyItemScope.(index: Int) -> Unit = { index: Int ->
    val event = items[index] as CalendarEventSimple
    // The click handler is kept for as long as the callback and the event stay the same
    val tmp2_item = remember(onEventClick, event) { { onEventClick(event.id) } }
    DayEventCard(
        event = event,
        onClick = tmp2_item,
    )
}
