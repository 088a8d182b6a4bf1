/*
 * Keeps the static text and icon pieces of the calendar screen as lambdas in vals of one object.
 * These cover the title bar, month switching, creating an event, the event actions and the delete
 * confirmation. Each is created once on first access and then reused, and none captures state, so
 * every caller gets the same reference. Vals with a RowScope receiver fit button-content slots;
 * the rest take no receiver.
 */
package cn.belmedex.mtclab.cal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * CalScreen 中不捕获任何状态的 Composable lambda 单例（顶栏、月份切换、日程操作与删除确认）。
 */
@Suppress("ktlint:standard:property-naming", "ktlint:standard:backing-property-naming", "ktlint:standard:function-naming")
object ComposableSingletonsCalScreenKt {
    internal val calendarTitle: @Composable () -> Unit =
        @Composable {
            // SemiBold sets the title apart from every other Text in this object, all of which use
            // the default weight.
            Text("日历", fontWeight = FontWeight.SemiBold)
        }

    internal val backIcon: @Composable () -> Unit =
        @Composable {
            // The AutoMirrored variant flips the arrow in right-to-left layouts.
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回")
        }

    internal val todayText: @Composable RowScope.() -> Unit =
        @Composable {
            Text("今天")
        }

    internal val newEventFabText: @Composable () -> Unit =
        @Composable {
            Text("新建日程")
        }

    /**
     * The text and the icon are separate vals for slots that take them separately. The icon has no
     * description, so screen readers announce only the text.
     */
    internal val newEventFabIcon: @Composable () -> Unit =
        @Composable {
            Icon(Icons.Filled.Add, contentDescription = null)
        }

    internal val previousMonthIcon: @Composable () -> Unit =
        @Composable {
            Icon(Icons.Filled.ChevronLeft, "上个月")
        }

    internal val nextMonthIcon: @Composable () -> Unit =
        @Composable {
            Icon(Icons.Filled.ChevronRight, "下个月")
        }

    /**
     * Same words as newEventFabText but with a RowScope receiver, so it fits button content
     * instead of a plain slot.
     */
    internal val emptyNewEventText: @Composable RowScope.() -> Unit =
        @Composable {
            Text("新建日程")
        }

    internal val completedText: @Composable () -> Unit =
        @Composable {
            Text("已完成")
        }

    internal val completedIcon: @Composable () -> Unit =
        @Composable {
            // The tint is a fixed colour literal rather than a theme colour, so it stays the same
            // in light and dark themes.
            Icon(
                Icons.Filled.CheckCircle,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = Color(0xFF16A34A),
            )
        }

    internal val editButtonContent: @Composable RowScope.() -> Unit =
        @Composable {
            // The icon and the label sit in one RowScope lambda, so they are laid out side by
            // side. The 6dp spacer keeps them from touching.
            Icon(
                Icons.Outlined.Edit,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
            )
            Spacer(Modifier.width(6.dp))
            Text("编辑")
        }

    internal val deleteButtonIcon: @Composable RowScope.() -> Unit =
        @Composable {
            // This button shows an icon only, so the description set here is the only label screen
            // readers get.
            Icon(
                Icons.Outlined.DeleteOutline,
                "删除",
                modifier = Modifier.size(18.dp),
            )
        }

    internal val deleteDialogConfirmText: @Composable RowScope.() -> Unit =
        @Composable {
            // The error colour marks the destructive confirm action. It is read from MaterialTheme
            // during composition, so it follows the active theme.
            Text("删除", color = MaterialTheme.colorScheme.error)
        }

    internal val deleteDialogCancelText: @Composable RowScope.() -> Unit =
        @Composable {
            Text("取消")
        }

    internal val deleteEventTitle: @Composable () -> Unit =
        @Composable {
            // Takes no receiver, so it fits a plain title slot rather than button content.
            Text("删除日程")
        }
}
