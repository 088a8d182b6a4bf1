/*
 * Holds reusable Compose content lambdas, such as icons, labels, loading spinners and end-of-list
 * rows, as values in one singleton, so callers can pass them straight into slot parameters. Each
 * lambda is created once, when the object is initialized, and the same instance is then reused on
 * every recomposition. The receiver type of each lambda decides which slot it fits: plain `() ->
 * Unit` for icon and text slots, `RowScope` for button content, and `LazyItemScope` for lazy-list
 * items.
 */
package cn.belmedex.mtclab.sciaihub

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.FilterList
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Contains only immutable vals and no shared mutable state, and the object initializes on first
 * access.
 */
internal object SahScreensKt {
    /**
     * The back arrow carries a content description for screen readers. The vals at 137, 149 and
     * 157 build an identical icon under other names.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回")
    }

    val searchIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Search, "搜索论文")
    }

    val moreIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.MoreVert, "更多")
    }

    val syncAllJournalsText: @Composable () -> Unit = {
        Text("同步全部期刊")
    }

    /**
     * The null content description marks the icon as decorative, so accessibility relies on a
     * nearby text label to give its meaning.
     */
    val syncIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Sync, contentDescription = null)
    }

    val latestPapersText: @Composable () -> Unit = {
        Text("最新论文")
    }

    /**
     * The `RowScope` receiver lets this lambda fill Material3 `Button`-style content slots, which
     * lay out their children in a row.
     */
    val startSyncText: @Composable RowScope.() -> Unit = {
        Text("开始同步")
    }

    val cancelText: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    val syncAllTextInDialog: @Composable () -> Unit = {
        Text("同步全部期刊")
    }

    /**
     * The sync behaviour described here (a server-side RSS refetch of about 1–2 minutes, at most
     * once per 5 minutes) is only text shown to the user. Nothing in this object enforces the
     * limit.
     */
    val syncDescriptionText: @Composable () -> Unit = {
        Text("在服务器后台重新抓取全部期刊的 RSS，大约 1–2 分钟；完成后下拉刷新即可看到新论文。每 5 分钟最多同步一次。")
    }

    val filterText: @Composable () -> Unit = {
        Text("筛选期刊")
    }

    val filterIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.FilterList, contentDescription = null)
    }

    val clearIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Close, "清除")
    }

    /**
     * The `LazyItemScope` receiver means this is emitted as one list item. `contentAlignment` is
     * TopStart, but the indicator overrides it with `align(Center)`, so the spinner sits centered
     * inside 40dp of padding.
     */
    val loadingBox: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier.fillMaxWidth().padding(40.dp),
            contentAlignment = Alignment.TopStart,
        ) { CircularProgressIndicator(modifier = Modifier.align(Alignment.Center)) }
    }

    /**
     * Shown as a list item when a filter leaves no journals. It uses the theme's
     * `onSurfaceVariant` colour so it reads as secondary text.
     */
    val noMatchText: @Composable LazyItemScope.() -> Unit = {
        Text(
            modifier = Modifier.padding(16.dp),
            text = "没有匹配的期刊",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    val aiOnlyText: @Composable () -> Unit = {
        Text("只看有 AI 点评")
    }

    /**
     * The 16dp size keeps the icon close to the height of the chip label beside it. The same size
     * is used for the link, copy and open-in-new icons.
     */
    val aiIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.AutoAwesome, contentDescription = null, modifier = Modifier.size(16.dp))
    }

    val retryText: @Composable RowScope.() -> Unit = {
        Text("重试")
    }

    /**
     * A compact variant of `loadingBox`, with 12dp padding and a 22dp indicator drawn with a 2dp
     * stroke.
     */
    val smallLoadingBox: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(22.dp).align(Alignment.Center))
        }
    }

    /**
     * An end-of-list footer, centered across the full width at 12sp in the theme's `outline`
     * colour.
     */
    val noMoreText: @Composable LazyItemScope.() -> Unit = {
        Text(
            modifier = Modifier.fillMaxWidth().padding(8.dp),
            text = "没有更多了",
            color = MaterialTheme.colorScheme.outline,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
        )
    }

    val backIconDetail: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回")
    }

    val refreshIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Refresh, "刷新这个期刊")
    }

    val searchHintText: @Composable () -> Unit = {
        Text("标题、摘要、作者或 DOI")
    }

    val backIconSearch: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回")
    }

    val clearIconSearch: @Composable () -> Unit = {
        Icon(Icons.Filled.Close, "清除")
    }

    val backIconPaper: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回")
    }

    val shareIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Share, "分享")
    }

    /**
     * The icon comes before the text here, while the next val places it after, so in each button
     * the chevron points away from the label.
     */
    val newerPaperButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.ChevronLeft, contentDescription = null)
        Text("较新一篇")
    }

    val olderPaperButtonContent: @Composable RowScope.() -> Unit = {
        Text("较早一篇")
        Icon(Icons.Filled.ChevronRight, contentDescription = null)
    }

    val readOriginalText: @Composable () -> Unit = {
        Text("阅读原文")
    }

    val openInNewIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.OpenInNew, contentDescription = null, modifier = Modifier.size(16.dp))
    }

    val doiText: @Composable () -> Unit = {
        Text("DOI", maxLines = 1)
    }

    val linkIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Link, contentDescription = null, modifier = Modifier.size(16.dp))
    }

    val copyDoiText: @Composable () -> Unit = {
        Text("复制 DOI")
    }

    val copyIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.ContentCopy, contentDescription = null, modifier = Modifier.size(16.dp))
    }

    /**
     * Row content has no default spacing, so the 6dp `Spacer` separates the icon from the label.
     */
    val generateReviewButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.AutoAwesome, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text("立即生成 AI 点评")
    }
}
