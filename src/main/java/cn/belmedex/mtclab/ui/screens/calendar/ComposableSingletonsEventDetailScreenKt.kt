/*
 * Holds fixed slot contents for the event detail screen: the top-bar icons, the retry button
 * label, the delete confirmation dialog's title, message and buttons, and the edit dialog's field
 * labels and cancel button. Each property is a composable lambda that a caller hands to a slot.
 * None of them takes arguments or reads state other than the theme.
 */
package cn.belmedex.mtclab.ui.screens.calendar

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Cached composable lambdas without captures used by EventDetailScreen.
// Written in source form (the compiler adds the skip logic); each is one shared instance.
internal object ComposableSingletonsEventDetailScreenKt {

	/**
	 * The second Icon argument is the content description that accessibility services read, so
	 * each icon here carries a spoken label.
	 */
	internal val backIcon: @Composable () -> Unit = {
		Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回")
	}

	internal val completeIcon: @Composable () -> Unit = {
		Icon(Icons.Outlined.CheckCircle, "完成")
	}

	internal val editIcon: @Composable () -> Unit = {
		Icon(Icons.Outlined.Edit, "编辑")
	}

	/**
	 * The error tint is read from MaterialTheme at composition, so it follows the active color
	 * scheme.
	 */
	internal val deleteIcon: @Composable () -> Unit = {
		Icon(Icons.Outlined.Delete, "删除", tint = MaterialTheme.colorScheme.error)
	}

	/**
	 * The RowScope receiver fits a button's content slot.
	 */
	internal val retryText: @Composable RowScope.() -> Unit = {
		Text("重试")
	}

	internal val deleteDialogConfirmText: @Composable RowScope.() -> Unit = {
		Text("删除")
	}

	internal val deleteDialogCancelText: @Composable RowScope.() -> Unit = {
		Text("取消")
	}

	/**
	 * These two have no receiver, so they fit plain slots such as a dialog's title and text.
	 */
	internal val confirmDeleteTitle: @Composable () -> Unit = {
		Text("确认删除")
	}

	internal val deleteConfirmMessage: @Composable () -> Unit = {
		Text("确定要删除此事件吗？此操作不可撤销。")
	}

	internal val titleLabel: @Composable () -> Unit = {
		Text("标题")
	}

	internal val descriptionLabel: @Composable () -> Unit = {
		Text("描述")
	}

	internal val startTimeLabel: @Composable () -> Unit = {
		Text("开始时间 (YYYY-MM-DD HH:MM)")
	}

	internal val endTimeLabel: @Composable () -> Unit = {
		Text("结束时间 (YYYY-MM-DD HH:MM)")
	}

	/**
	 * Same text as deleteDialogCancelText but a separate instance, so changing one leaves the
	 * other as it is.
	 */
	internal val editDialogCancelText: @Composable RowScope.() -> Unit = {
		Text("取消")
	}
}
