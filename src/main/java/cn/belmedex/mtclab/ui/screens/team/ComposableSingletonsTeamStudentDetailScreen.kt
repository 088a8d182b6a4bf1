/*
 * Supplies the member detail screen's fixed title, back icon and retry label as vals of a single
 * object, so each composable lambda is created once and then shared by every caller.
 */
package cn.belmedex.mtclab.ui.screens.team

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The retry label takes RowScope as its receiver, so it fits only a row-scoped slot such as a
 * button's content.
 */
object ComposableSingletonsTeamStudentDetailScreen {
    // Top bar title
    internal val titleText: @Composable () -> Unit = { Text("成员详情") }

    // Back navigation icon
    internal val backIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }

    // Retry button label
    internal val retryText: @Composable RowScope.() -> Unit = { Text("重试") }
}
