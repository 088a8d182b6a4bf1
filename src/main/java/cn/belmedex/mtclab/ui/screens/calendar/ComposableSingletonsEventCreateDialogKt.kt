/*
 * Holds fixed text labels as composable lambdas in one object, so each is built once and every
 * read returns the same instance. Each just emits a single Text, with no state or call order.
 */
package cn.belmedex.mtclab.ui.screens.calendar

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsEventCreateDialogKt {
    /**
     * Lambdas with a RowScope receiver run only inside a row-scoped slot, such as button content;
     * the others run in any composable context.
     */
    val createDialogCancelText: @Composable RowScope.() -> Unit = {
        Text("\u53d6\u6d88")
    }
    val createEventTitle: @Composable () -> Unit = {
        Text("\u521b\u5efa\u4e8b\u4ef6")
    }
    val titleLabel: @Composable () -> Unit = {
        Text("\u6807\u9898 *")
    }
    val descriptionLabel: @Composable () -> Unit = {
        Text("\u63cf\u8ff0")
    }
    val datePickerConfirmText: @Composable RowScope.() -> Unit = {
        Text("\u786e\u5b9a")
    }
    /**
     * Repeats another field's string but is a separate instance.
     */
    val datePickerCancelText: @Composable RowScope.() -> Unit = {
        Text("\u53d6\u6d88")
    }
    val timePickerConfirmText: @Composable RowScope.() -> Unit = {
        Text("\u786e\u5b9a")
    }
    val timePickerCancelText: @Composable RowScope.() -> Unit = {
        Text("\u53d6\u6d88")
    }
    val selectTimeTitle: @Composable () -> Unit = {
        Text("\u9009\u62e9\u65f6\u95f4")
    }
}
