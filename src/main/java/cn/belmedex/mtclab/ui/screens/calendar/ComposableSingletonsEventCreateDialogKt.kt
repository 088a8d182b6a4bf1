/*
 * Holds fixed text labels as composable lambdas in one object, so each is built once and every
 * read returns the same instance. Each just emits a single Text, with no state or call order.
 */
package cn.belmedex.mtclab.ui.screens.calendar

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object `ComposableSingletons$EventCreateDialogKt` {
    /**
     * Lambdas with a RowScope receiver run only inside a row-scoped slot, such as button content;
     * the others run in any composable context.
     */
    val `lambda$-204906126`: @Composable RowScope.() -> Unit = {
        Text("\u53d6\u6d88")
    }
    val `lambda$-2119689033`: @Composable () -> Unit = {
        Text("\u521b\u5efa\u4e8b\u4ef6")
    }
    val `lambda$1813516040`: @Composable () -> Unit = {
        Text("\u6807\u9898 *")
    }
    val `lambda$869702719`: @Composable () -> Unit = {
        Text("\u63cf\u8ff0")
    }
    val `lambda$-1612371342`: @Composable RowScope.() -> Unit = {
        Text("\u786e\u5b9a")
    }
    /**
     * Repeats another field's string but is a separate instance.
     */
    val `lambda$-1185816844`: @Composable RowScope.() -> Unit = {
        Text("\u53d6\u6d88")
    }
    val `lambda$1533314943`: @Composable RowScope.() -> Unit = {
        Text("\u786e\u5b9a")
    }
    val `lambda$-602568259`: @Composable RowScope.() -> Unit = {
        Text("\u53d6\u6d88")
    }
    val `lambda$1964159704`: @Composable () -> Unit = {
        Text("\u9009\u62e9\u65f6\u95f4")
    }
}
