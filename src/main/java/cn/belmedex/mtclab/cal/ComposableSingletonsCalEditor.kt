/*
 * Holds the fixed labels, placeholders and icons of the calendar event editor as lambdas stored in
 * vals of one object. Each is built once, when the object is first touched, and the same instance
 * then goes to every caller. None reads parameters or outside state. The receiver type on each val
 * decides which slot it fits: no receiver for plain slots, RowScope for button content and
 * LazyItemScope for lazy list items.
 */
package cn.belmedex.mtclab.cal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.Notes
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * CalEditor 中不捕获任何状态的 Composable lambda 单例。
 */
@Suppress("ktlint:standard:property-naming", "ktlint:standard:backing-property-naming", "ktlint:standard:function-naming")
object ComposableSingletonsCalEditorKt {
    internal val closeIcon: @Composable () -> Unit =
        @Composable {
            // The string is the content description that accessibility services announce; the tint
            // comes from the surrounding content colour.
            Icon(Icons.Filled.Close, "关闭")
        }

    internal val titleRequiredText: @Composable () -> Unit =
        @Composable {
            Text("请填写标题")
        }

    internal val titleLabel: @Composable () -> Unit =
        @Composable {
            Text("标题")
        }

    internal val titlePlaceholder: @Composable () -> Unit =
        @Composable {
            Text("例如：组会、实验预约、论文讨论")
        }

    internal val removeParticipantIcon: @Composable () -> Unit =
        @Composable {
            // Uses the same Close glyph as closeIcon but at 14dp and with its own description
            // ("remove"), so the two are not interchangeable.
            Icon(
                Icons.Filled.Close,
                "移除",
                modifier = Modifier.size(14.dp),
            )
        }

    internal val descriptionLabel: @Composable () -> Unit =
        @Composable {
            Text("说明（可选）")
        }

    internal val descriptionIcon: @Composable () -> Unit =
        @Composable {
            // A null content description marks the icon as decorative, so screen readers skip it.
            Icon(Icons.Outlined.Notes, contentDescription = null)
        }

    /**
     * Date and time pickers get separate vals holding the same text. Each stays its own instance,
     * so editing one leaves the other unchanged.
     */
    internal val datePickerConfirmText: @Composable RowScope.() -> Unit =
        @Composable {
            Text("确定")
        }

    internal val datePickerCancelText: @Composable RowScope.() -> Unit =
        @Composable {
            Text("取消")
        }

    internal val timePickerConfirmText: @Composable RowScope.() -> Unit =
        @Composable {
            Text("确定")
        }

    internal val timePickerCancelText: @Composable RowScope.() -> Unit =
        @Composable {
            Text("取消")
        }

    internal val searchNamePlaceholder: @Composable () -> Unit =
        @Composable {
            Text("搜索姓名")
        }

    internal val searchIcon: @Composable () -> Unit =
        @Composable {
            Icon(Icons.Outlined.Search, contentDescription = null)
        }

    /**
     * The LazyItemScope receiver lets this be passed straight to a lazy list item slot. The 24dp
     * padding spaces the message on all sides. onSurfaceVariant is read from MaterialTheme during
     * composition, so the muted colour follows the active theme.
     */
    internal val loadingMembersItem: @Composable LazyItemScope.() -> Unit =
        @Composable {
            Text(
                "正在加载成员…",
                modifier = Modifier.padding(24.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

    /**
     * This one has a RowScope receiver like the picker buttons, so it fits button content rather
     * than a plain slot.
     */
    internal val peoplePickerCancelText: @Composable RowScope.() -> Unit =
        @Composable {
            Text("取消")
        }
}
