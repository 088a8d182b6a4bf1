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
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Cached composable lambdas without captures used by EventDetailScreen.
// Each body runs only when its parameters changed or the composer can't skip.
internal object `ComposableSingletons$EventDetailScreenKt` {

	/**
	 * With changed = 2, 2 and 3 = 2, so shouldExecute gets false and the body may be skipped; with
	 * changed = 3 it gets true and the icon is drawn. Bit 0 is passed on separately as the second
	 * argument.
	 */
	internal val `lambda$455789091`: (Composer, Int) -> Unit = composableLambdaInstance(
		455789091, false
	) { composer: Composer, changed: Int ->
		if (composer.shouldExecute(changed and 3 != 2, changed and 1)) {
			// The second argument is the content description that accessibility services read out,
			// so it must name the action.
			Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回")
		} else {
			// Skipping still has to close the group this lambda opened, so the composer stays
			// aligned with the slot table.
			composer.skipToGroupEnd()
		}
	} as (Composer, Int) -> Unit

	internal val `lambda$1514910362`: (Composer, Int) -> Unit = composableLambdaInstance(
		1514910362, false
	) { composer: Composer, changed: Int ->
		if (composer.shouldExecute(changed and 3 != 2, changed and 1)) {
			Icon(Icons.Outlined.CheckCircle, "完成")
		} else {
			composer.skipToGroupEnd()
		}
	} as (Composer, Int) -> Unit

	internal val `lambda$861655061`: (Composer, Int) -> Unit = composableLambdaInstance(
		861655061, false
	) { composer: Composer, changed: Int ->
		if (composer.shouldExecute(changed and 3 != 2, changed and 1)) {
			Icon(Icons.Outlined.Edit, "编辑")
		} else {
			composer.skipToGroupEnd()
		}
	} as (Composer, Int) -> Unit

	internal val `lambda$_1771622338`: (Composer, Int) -> Unit = composableLambdaInstance(
		-1771622338, false
	) { composer: Composer, changed: Int ->
		if (composer.shouldExecute(changed and 3 != 2, changed and 1)) {
			// The error colour sets this delete action apart from the neutral edit and complete
			// icons.
			Icon(Icons.Outlined.Delete, "删除", tint = MaterialTheme.colorScheme.error)
		} else {
			composer.skipToGroupEnd()
		}
	} as (Composer, Int) -> Unit

	/**
	 * The mask 17 reads only bits 0 and 4 and leaves out bits 1–3, so a change reported for the
	 * unused RowScope never forces a rerun. With changed = 16, 16 and 17 = 16 and the body is
	 * skipped; with changed = 17 it runs.
	 */
	internal val `lambda$845214433`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
		845214433, false
	) { _: RowScope, composer: Composer, changed: Int ->
		if (composer.shouldExecute(changed and 17 != 16, changed and 1)) {
			Text("重试")
		} else {
			composer.skipToGroupEnd()
		}
	} as (RowScope, Composer, Int) -> Unit

	internal val `lambda$1596809207`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
		1596809207, false
	) { _: RowScope, composer: Composer, changed: Int ->
		if (composer.shouldExecute(changed and 17 != 16, changed and 1)) {
			Text("删除")
		} else {
			composer.skipToGroupEnd()
		}
	} as (RowScope, Composer, Int) -> Unit

	internal val `lambda$300527688`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
		300527688, false
	) { _: RowScope, composer: Composer, changed: Int ->
		if (composer.shouldExecute(changed and 17 != 16, changed and 1)) {
			Text("取消")
		} else {
			composer.skipToGroupEnd()
		}
	} as (RowScope, Composer, Int) -> Unit

	internal val `lambda$_601409949`: (Composer, Int) -> Unit = composableLambdaInstance(
		-601409949, false
	) { composer: Composer, changed: Int ->
		if (composer.shouldExecute(changed and 3 != 2, changed and 1)) {
			Text("确认删除")
		} else {
			composer.skipToGroupEnd()
		}
	} as (Composer, Int) -> Unit

	internal val `lambda$_1638420350`: (Composer, Int) -> Unit = composableLambdaInstance(
		-1638420350, false
	) { composer: Composer, changed: Int ->
		if (composer.shouldExecute(changed and 3 != 2, changed and 1)) {
			Text("确定要删除此事件吗？此操作不可撤销。")
		} else {
			composer.skipToGroupEnd()
		}
	} as (Composer, Int) -> Unit

	internal val `lambda$1258545534`: (Composer, Int) -> Unit = composableLambdaInstance(
		1258545534, false
	) { composer: Composer, changed: Int ->
		if (composer.shouldExecute(changed and 3 != 2, changed and 1)) {
			Text("标题")
		} else {
			composer.skipToGroupEnd()
		}
	} as (Composer, Int) -> Unit

	internal val `lambda$_694299787`: (Composer, Int) -> Unit = composableLambdaInstance(
		-694299787, false
	) { composer: Composer, changed: Int ->
		if (composer.shouldExecute(changed and 3 != 2, changed and 1)) {
			Text("描述")
		} else {
			composer.skipToGroupEnd()
		}
	} as (Composer, Int) -> Unit

	internal val `lambda$469281398`: (Composer, Int) -> Unit = composableLambdaInstance(
		469281398, false
	) { composer: Composer, changed: Int ->
		if (composer.shouldExecute(changed and 3 != 2, changed and 1)) {
			Text("开始时间 (YYYY-MM-DD HH:MM)")
		} else {
			composer.skipToGroupEnd()
		}
	} as (Composer, Int) -> Unit

	internal val `lambda$1632862583`: (Composer, Int) -> Unit = composableLambdaInstance(
		1632862583, false
	) { composer: Composer, changed: Int ->
		if (composer.shouldExecute(changed and 3 != 2, changed and 1)) {
			Text("结束时间 (YYYY-MM-DD HH:MM)")
		} else {
			composer.skipToGroupEnd()
		}
	} as (Composer, Int) -> Unit

	/**
	 * This has its own key, separate from the other 取消 button label.
	 */
	internal val `lambda$1382459066`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
		1382459066, false
	) { _: RowScope, composer: Composer, changed: Int ->
		if (composer.shouldExecute(changed and 17 != 16, changed and 1)) {
			Text("取消")
		} else {
			composer.skipToGroupEnd()
		}
	} as (RowScope, Composer, Int) -> Unit
}
