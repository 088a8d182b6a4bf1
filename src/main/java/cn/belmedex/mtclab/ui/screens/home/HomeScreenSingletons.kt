/*
 * Keeps home-screen composable lambdas in an object. The list header and the calendar button
 * therefore receive one stable instance rather than a fresh lambda on each recomposition.
 */
package cn.belmedex.mtclab.ui.screens.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.belmedex.mtclab.ui.theme.skin.SkinSectionTitle

internal object HomeScreenSingletons {
    /**
     * Runs as lazy-list item content. The padding spaces the recent-activity title away from the
     * rows below.
     */
    val recentTitleHeader: @Composable LazyItemScope.() -> Unit = {
        SkinSectionTitle(
            text = "最近动态",
            modifier = Modifier.padding(start = 20.dp, top = 16.dp, end = 20.dp, bottom = 8.dp)
        )
    }

    /**
     * Shows text followed by an arrow. The null contentDescription leaves the icon unannounced,
     * since the text already labels the button.
     */
    val calendarButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "日历")
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }
}
