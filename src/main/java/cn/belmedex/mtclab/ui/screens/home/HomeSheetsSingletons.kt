/*
 * A single label lambda for the button that opens the MTC lab report, created once and reused.
 */
package cn.belmedex.mtclab.ui.screens.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object HomeSheetsSingletons {
    val openReportLabel: @Composable RowScope.() -> Unit = {
        Text(text = "打开 MTC 实验报告")
    }
}
