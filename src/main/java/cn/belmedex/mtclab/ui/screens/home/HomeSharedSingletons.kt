/*
 * A single shared retry-button label, held in an object so every caller gets the same lambda.
 */
package cn.belmedex.mtclab.ui.screens.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object HomeSharedSingletons {
    val retryLabel: @Composable RowScope.() -> Unit = {
        Text(text = "重试")
    }
}
