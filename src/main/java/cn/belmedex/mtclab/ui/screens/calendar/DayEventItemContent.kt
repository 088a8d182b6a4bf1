/*
 * Builds a lazy-list item body that casts items[index] to CalendarEventSimple and shows it in a
 * DayEventCard with showTime set to true; a click passes the event's id to onEventClick.
 */
package cn.belmedex.mtclab.ui.screens.calendar

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import cn.belmedex.mtclab.data.model.CalendarEventSimple

/**
 * The returned lambda reads the list only when it runs, so every index it is given must hold a
 * CalendarEventSimple, or the cast throws.
 */
internal fun DayEventItemContent(
    items: List<Any?>,
    onEventClick: (eventId: Int) -> Unit,
): @Composable LazyItemScope.(index: Int) -> Unit = { index: Int ->
    val event = items[index] as CalendarEventSimple
    // The click handler is kept for as long as the callback and the event stay the same
    val tmp2_item = remember(onEventClick, event) { { onEventClick(event.id) } }
    DayEventCard(
        event = event,
        onClick = tmp2_item,
        showTime = true,
    )
}
