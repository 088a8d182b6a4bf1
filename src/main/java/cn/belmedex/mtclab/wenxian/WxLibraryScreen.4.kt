package cn.belmedex.mtclab.wenxian

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Draws a single paper as an elevated card with its title, metadata, progress and tags.
@Composable
private fun PaperCard(
    paper: WxPaper,
    onClick: () -> Unit,
    onLong: () -> Unit,
    onStar: () -> Unit,
) {
    ElevatedCard(
        Modifier
            .fillMaxWidth()
            .combinedClickable(onClick = onClick, onLongClick = onLong),
        shape = RoundedCornerShape(14.dp),
    ) {
        // The end padding is small so the 36dp star button sits near the edge. The rows below add
        // their own 10dp end padding.
        Column(Modifier.padding(start = 14.dp, end = 4.dp, top = 12.dp, bottom = 10.dp)) {
            // 标题（最多 3 行）+ 星标（仅自己的文献）
            Row(verticalAlignment = Alignment.Top) {
                Text(
                    paper.shownTitle,
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f).padding(top = 2.dp),
                )
                if (paper.isOwner) {
                    IconButton(onStar, Modifier.size(36.dp)) {
                        // starred is nullable, and null is drawn as not starred.
                        val s = paper.starred == true
                        Icon(
                            if (s) Icons.Filled.Star else Icons.Outlined.StarOutline,
                            if (s) "取消星标" else "加星标",
                            tint = if (s) Color(0xFFE0A800) else MaterialTheme.colorScheme.outline,
                        )
                    }
                }
            }
            // 作者 · 期刊 · 年份
            val authorStr = paper.authors
                ?.take(3)?.joinToString(", ")
                ?.let { if ((paper.authors?.size ?: 0) > 3) "$it 等" else it }
                ?.takeIf { it.isNotBlank() }
            // Null or blank parts are dropped before joining, so the " · " separator never appears
            // doubled or at either end. authorStr keeps the first three authors and appends "等"
            // when there are more.
            val meta = listOfNotNull(
                authorStr,
                paper.journal?.takeIf { it.isNotBlank() },
                paper.year?.takeIf { it.isNotBlank() },
            ).joinToString(" · ")
            // When every part is missing, the meta line is left out.
            if (meta.isNotEmpty()) {
                Text(
                    meta,
                    Modifier.padding(top = 2.dp, end = 10.dp),
                    fontSize = 12.5.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // 进度 · 批注数 · 页数 · 分享者 · [识别中] · 最多两个标签
            Row(
                Modifier.padding(top = 8.dp, end = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // progress is a percentage from 0 to 100. Dividing by 100 and clamping maps it to
                // 0..1, so out-of-range values are capped and null counts as 0. For example, 37.6
                // becomes 0.376 and is shown as "37%", because toInt truncates; 150 is shown as
                // "100%".
                val p = ((paper.progress ?: 0.0) / 100).toFloat().coerceIn(0f, 1f)
                // Exactly zero, including null progress, shows "未读" instead of a bar.
                if (p > 0f) {
                    LinearProgressIndicator(progress = { p }, Modifier.width(56.dp).height(4.dp))
                    Text("${(p * 100).toInt()}%", fontSize = 11.5.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                } else {
                    Text("未读", fontSize = 11.5.sp,
                        color = MaterialTheme.colorScheme.primary)
                }
                if ((paper.n_ann ?: 0) > 0) {
                    Text("批注 ${paper.n_ann}", fontSize = 11.5.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // A page count of zero or less is hidden.
                paper.pages?.takeIf { it > 0 }?.let {
                    Text("$it 页", fontSize = 11.5.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                if (!paper.isOwner) {
                    Text("${paper.owner_name ?: ""} 分享", fontSize = 11.5.sp,
                        color = MaterialTheme.colorScheme.tertiary)
                }
                // These statuses all count as recognition still in progress.
                if (paper.status in setOf("pending", "running", "ocr")) {
                    Text("识别中", fontSize = 11.5.sp,
                        color = MaterialTheme.colorScheme.tertiary)
                }
                // This takes up the spare width so the tags sit at the right end of the row.
                Spacer(Modifier.weight(1f))
                // At most two tags are shown, and null tags show none.
                paper.tags?.take(2)?.forEach { t ->
                    Surface(shape = RoundedCornerShape(6.dp),
                        color = MaterialTheme.colorScheme.secondaryContainer) {
                        Text(t, fontSize = 11.sp,
                            modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.dp),
                            maxLines = 1)
                    }
                }
            }
        }
    }
}
