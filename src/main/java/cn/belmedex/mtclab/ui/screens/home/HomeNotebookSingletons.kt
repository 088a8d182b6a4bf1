/*
 * Holds two fixed link-label lambdas in an object, so every recomposition reuses the same instance
 * instead of building new ones.
 */
package cn.belmedex.mtclab.ui.screens.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object HomeNotebookSingletons {
    val calLink: @Composable RowScope.() -> Unit = {
        Text(text = "日历 ›")
    }

    val allLink: @Composable RowScope.() -> Unit = {
        Text(text = "全部 ›")
    }
}
