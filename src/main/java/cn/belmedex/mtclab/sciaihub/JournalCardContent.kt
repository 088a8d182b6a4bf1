/*
 * Draws the body of a journal card: the title, a fetch-failed marker when failed is set, and a
 * line with the article count plus, when known, the latest article date. sahDate turns an optional
 * millisecond timestamp into a yyyy-MM-dd string in the China locale and is also used by the list
 * and detail screens.
 */
package cn.belmedex.mtclab.sciaihub

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 期刊卡片内容：刊名、抓取失败标记、论文数与最新一篇的日期。 */
@Composable
internal fun JournalCardContent(journal: SahJournal) {
    Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets the title take the remaining width, so the failure label beside it
            // is never pushed off the row.
            Text(
                journal.title,
                style = MaterialTheme.typography.titleMedium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            if (journal.failed) {
                Spacer(Modifier.width(8.dp))
                Text("抓取失败", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall)
            }
        }
        Spacer(Modifier.height(4.dp))
        // sahDate returns an empty string for null, zero or negative values, and that drops the
        // latest-date part. For example, a count of 12 with no date reads as just the count.
        val latest = sahDate(journal.latest)
        Text(
            if (latest.isEmpty()) "${journal.count} 篇" else "${journal.count} 篇 · 最新 $latest",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** 时间戳（毫秒，与其余模块一致）→ yyyy-MM-dd；0 或负数为空串。 */
internal fun sahDate(ms: Long?): String =
    if (ms == null || ms <= 0L) "" else SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date(ms))
