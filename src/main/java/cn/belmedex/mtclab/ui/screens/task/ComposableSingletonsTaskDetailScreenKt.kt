/*
 * Holds fixed pieces of the task-detail UI as composable lambdas: icons, dialog texts, field
 * labels, button contents and a completion banner. Each one is a val on an object, so its lambda
 * is built once and the same instance is returned on every read. None of them takes parameters.
 * Only the dialog icon and the banner text read the Material theme, so only those two change with
 * it. Plain lambdas fit untyped slots, while the RowScope and ColumnScope ones can only be passed
 * where that scope is the receiver.
 */
package cn.belmedex.mtclab.ui.screens.task

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The internal modifier keeps these lambdas visible within the module only.
 */
internal object ComposableSingletonsTaskDetailScreenKt {

/**
 * contentDescription gives screen readers a spoken label meaning "back". The decorative icons
 * further down pass null instead.
 */
val backIcon: @Composable () -> Unit = { Icon(imageVector =
            Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }

val editIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Outlined.Edit,
            contentDescription = "编辑") }

val deleteIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Outlined.Delete,
            contentDescription = "删除") }

/**
 * The text is identical to editCancelText but is a separate instance, so editing one leaves the
 * other unchanged.
 */
val deleteDialogCancelText: @Composable RowScope.() -> Unit = { Text("取消") }

/**
 * The tint reads MaterialTheme.colorScheme.error at composition time, so it follows the current
 * theme rather than a fixed color. The null description marks the icon as decorative for
 * accessibility.
 */
val deleteDialogIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Outlined.Delete,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.error) }

val deleteTaskTitle: @Composable () -> Unit = { Text("删除任务") }

/**
 * Warns that deletion cannot be undone. The wording is fixed here, so changing or localizing it
 * means editing this file.
 */
val deleteTaskConfirmText: @Composable () -> Unit = { Text("确定要删除此任务吗？此操作无法撤销。") }

val taskTitleLabel: @Composable () -> Unit = { Text("任务标题") }

val taskDescriptionLabel: @Composable () -> Unit = { Text("任务描述") }

/**
 * The label spells out the YYYY-MM-DD format only as a hint; nothing here checks the input.
 */
val dueDateLabel: @Composable () -> Unit = { Text("截止日期 (YYYY-MM-DD)") }

val taskResultLabel: @Composable () -> Unit = { Text("任务结果") }

val editCancelText: @Composable RowScope.() -> Unit = { Text("取消") }

/**
 * The 18dp icon is followed by an 8dp spacer so the label sits beside it inside the row.
 */
val completeTaskButtonContent: @Composable RowScope.() -> Unit = {
            Icon(
                imageVector = Icons.Outlined.CheckCircle,
                contentDescription = null,
                modifier = Modifier.size(18.dp)
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text("完成任务")
        }

/**
 * The row fills the width with 16dp padding on every side and centers the icon and text
 * vertically.
 */
val taskCompletedBanner: @Composable ColumnScope.() -> Unit = {
                                                                                           Row(
                                                                modifier = Modifier
                                                                    .fillMaxWidth()
                                                                    .padding(16.dp),
                                                                verticalAlignment = Alignment.CenterVertically
                                                            )
                                                            {
                                                                // The tint is a hard-coded ARGB value rather than a
                                                                // theme color, so it stays the same when the theme
                                                                // changes.
                                                                Icon(
                                                                    imageVector = Icons.Outlined.CheckCircle,
                                                                    contentDescription = null,
                                                                    modifier = Modifier.size(24.dp),
                                                                    tint = Color(0xFF166534)
                                                                )
                                                                // A 12dp gap separates the 24dp icon from the text,
                                                                // wider than the 8dp used in the complete-task
                                                                // button.
                                                                Spacer(modifier = Modifier.width(12.dp))
                                                                // Uses the same hard-coded color as the icon above,
                                                                // so change both together to keep them matched.
                                                                Text(
                                                                    text = "任务已完成",
                                                                    style = MaterialTheme.typography.bodyLarge,
                                                                    fontWeight = FontWeight.Medium,
                                                                    color = Color(0xFF166534)
                                                                )
                                                            }
                                                        }

/**
 * The RowScope receiver means this can only be passed to a row-scoped content slot.
 */
val retryText: @Composable RowScope.() -> Unit = { Text("重试") }
}
