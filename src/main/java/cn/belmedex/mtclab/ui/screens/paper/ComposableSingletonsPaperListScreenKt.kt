/*
 * Holds fixed pieces of paper-list UI (icons, labels, a loading footer and an end-of-list notice)
 * as composable lambdas stored in vals of one object. Each lambda is created once, when the object
 * is first used, so every reader gets the same instance. None takes parameters or reads state
 * beyond the Material theme, so the output depends only on the current theme. The receiver type of
 * each lambda (none, LazyItemScope or RowScope) decides which kind of slot it can fill.
 */
package cn.belmedex.mtclab.ui.screens.paper

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.Article
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

object ComposableSingletonsPaperListScreenKt {

    /**
     * Back-arrow icon; the auto-mirrored variant flips in right-to-left layouts, and screen
     * readers announce the description "返回" (back).
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回",
        )
    }

    /**
     * Add icon whose description "添加论文" means add paper.
     */
    internal val addPaperIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Add,
            contentDescription = "添加论文",
        )
    }

    /**
     * Label "清除筛选", meaning clear filter.
     */
    internal val clearFilterText: @Composable () -> Unit = {
        Text(text = "清除筛选")
    }

    /**
     * Decorative 16dp clear icon; the null description keeps screen readers from announcing it.
     */
    internal val clearFilterIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Clear,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
    }

    /**
     * Person and article icons use the same 16dp size as the clear icon, so these small icons line
     * up.
     */
    internal val authorFilterIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Person,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
    }

    internal val journalFilterIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Article,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
    }

    // Loading indicator shown at the end of the list
    internal val loadingMoreFooter: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            contentAlignment = Alignment.Center,
        ) {
            // A 24dp spinner with a 2dp stroke, centred in a full-width box with 16dp padding, so
            // the footer spans the list width.
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                strokeWidth = 2.dp,
            )
        }
    }

    /**
     * End-of-list notice "没有更多了" (no more), drawn in onSurfaceVariant at 60% opacity so it reads
     * as secondary.
     */
    internal val noMoreText: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "没有更多了",
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    /**
     * Placeholder naming the searchable fields: title, DOI and description.
     */
    internal val searchPlaceholder: @Composable () -> Unit = {
        Text(text = "搜索标题 / DOI / 描述")
    }

    /**
     * Decorative search icon with no description.
     */
    internal val searchIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Search,
            contentDescription = null,
        )
    }

    /**
     * Full-size clear icon with the description "清除" (clear), unlike the silent 16dp clear icon
     * above.
     */
    internal val clearSearchIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Clear,
            contentDescription = "清除",
        )
    }

    /**
     * The RowScope receiver lets this "搜索" (search) label go only into row-based slots.
     */
    internal val searchButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "搜索")
    }

    /**
     * Article icon at 14dp, smaller than the 16dp article icon above.
     */
    internal val journalIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Article,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
        )
    }
}
