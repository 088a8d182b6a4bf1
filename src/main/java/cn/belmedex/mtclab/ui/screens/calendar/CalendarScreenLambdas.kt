/*
 * Holds fixed Compose content for the calendar screen as lambdas stored in one object: the title,
 * icons, button labels and the filler rows of the event list. Each is a val on a singleton, so
 * every caller gets the same lambda instance, created once when the object is first used. None
 * takes arguments or reads state, so what it draws depends only on the current MaterialTheme. Each
 * receiver matches the slot it fills: plain lambdas for icon and text slots, RowScope for button
 * content, LazyItemScope for items added to a lazy list.
 */
package cn.belmedex.mtclab.ui.screens.calendar

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Divider
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Stateless composable lambdas used by [CalendarScreen].
 */
internal object CalendarScreenLambdas {

    val calendarTitle: @Composable () -> Unit = { Text("日历") }

    val backIcon: @Composable () -> Unit = {
        Icon(
            androidx.compose.material.icons.Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回"
        )
    }

    val searchIcon: @Composable () -> Unit = {
        Icon(androidx.compose.material.icons.Icons.Outlined.Search, contentDescription = "搜索")
    }

    val addIcon: @Composable () -> Unit = {
        Icon(androidx.compose.material.icons.Icons.Filled.Add, contentDescription = "创建事件")
    }

    val searchPlaceholder: @Composable () -> Unit = { Text("搜索事件...") }

    /**
     * Draws the same Search icon as searchIcon but with a null description, so accessibility
     * services skip it; it fits places where nearby text already names the action.
     */
    val searchIconWithoutDescription: @Composable () -> Unit = {
        Icon(androidx.compose.material.icons.Icons.Outlined.Search, contentDescription = null)
    }

    val clearIcon: @Composable () -> Unit = {
        Icon(androidx.compose.material.icons.Icons.Filled.Close, contentDescription = "清除")
    }

    /**
     * The RowScope receiver matches the content slot of Material buttons, which lay out their
     * children in a row.
     */
    val retryButtonText: @Composable RowScope.() -> Unit = { Text("重试") }

    val allFilterText: @Composable () -> Unit = { Text("全部") }

    /**
     * The three filter icons are sized to 16.dp and have a null description, because the text next
     * to each icon already labels it.
     */
    val allFilterIcon: @Composable () -> Unit = {
        Icon(
            androidx.compose.material.icons.Icons.Filled.Done,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
    }

    val notDoneText: @Composable () -> Unit = { Text("未完成") }

    val notDoneIcon: @Composable () -> Unit = {
        Icon(
            androidx.compose.material.icons.Icons.Filled.Done,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
    }

    val doneText: @Composable () -> Unit = { Text("已完成") }

    val doneIcon: @Composable () -> Unit = {
        Icon(
            androidx.compose.material.icons.Icons.Filled.Done,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
    }

    val prevMonthIcon: @Composable () -> Unit = {
        Icon(androidx.compose.material.icons.Icons.Filled.ChevronLeft, contentDescription = "上月")
    }

    /**
     * Overrides the default button text style with the theme's labelMedium.
     */
    val todayButtonText: @Composable RowScope.() -> Unit = {
        Text("今天", style = MaterialTheme.typography.labelMedium)
    }

    val nextMonthIcon: @Composable () -> Unit = {
        Icon(androidx.compose.material.icons.Icons.Filled.ChevronRight, contentDescription = "下月")
    }

    /**
     * Meant for a lazy list item: a divider with 4.dp above and below, so the row takes 8.dp plus
     * the divider's own thickness.
     */
    val dividerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(4.dp))
        Divider()
        Spacer(Modifier.height(4.dp))
    }

    /**
     * A full-width box with 32.dp padding on every side centres a 24.dp spinner, so the row is at
     * least 88.dp tall (32 + 24 + 32).
     */
    val loadingItem: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(32.dp),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator(modifier = Modifier.size(24.dp))
        }
    }

    /**
     * Alpha 0.6f keeps the onSurfaceVariant hue but fades it, so this placeholder line looks
     * different from a real event.
     */
    val emptyDayItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "当日无事件",
            modifier = Modifier.padding(start = 4.dp, bottom = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
            style = MaterialTheme.typography.bodySmall
        )
    }

    /**
     * Draws the same spacer, divider and spacer sequence as dividerItem.
     */
    val dividerAfterEmptyItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(4.dp))
        Divider()
        Spacer(Modifier.height(4.dp))
    }

    /**
     * Uses the same centred, 32.dp-padded full-width box as loadingItem, but fills it with an icon
     * and a message.
     */
    val emptyStateItem: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(32.dp),
            contentAlignment = Alignment.Center
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // The icon's alpha of 0.5f is lower than the text's 0.7f, so the 48.dp calendar
                // glyph stays in the background and the message reads more clearly.
                Icon(
                    androidx.compose.material.icons.Icons.Outlined.CalendarMonth,
                    contentDescription = null,
                    modifier = Modifier.size(48.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f)
                )
                // Leaves an 8.dp gap between the icon and the text in the column.
                Spacer(Modifier.height(8.dp))
                Text(
                    "暂无事件",
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}
