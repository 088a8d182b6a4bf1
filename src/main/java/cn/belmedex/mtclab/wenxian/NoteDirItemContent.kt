/*
 * Draws one note row of a lazy list as an outlined card, looking the note up by index in the list
 * given at construction. The row has a tinted icon block, a title, a one-line body preview and a
 * meta line, with a chevron at the end. Tapping anywhere on the card passes that note to onOpen.
 */
package cn.belmedex.mtclab.wenxian

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// —— 笔记行 ——
// 按下标取笔记画一行卡片，点击卡片时交给 onOpen。
class NoteDirItemContent(
  private val items: List<WxNote>,
  private val onOpen: (WxNote) -> Unit,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    // The index must lie within items, or the lookup throws.
    val it = items[index]
    OutlinedCard(
      modifier = Modifier
        .fillMaxWidth()
        .clickable { onOpen(it) },
      shape = RoundedCornerShape(12.dp),
    ) {
      Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // 图标块：AI 笔记与普通笔记配色、图标不同
        Box(
          modifier = Modifier
            .size(32.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(
              if (it.ai == true) MaterialTheme.colorScheme.tertiaryContainer
              else MaterialTheme.colorScheme.primaryContainer,
            ),
          contentAlignment = Alignment.Center,
        ) {
          // Only ai == true picks the AI icon and tertiary colours, so null counts as an ordinary
          // note.
          Icon(
            if (it.ai == true) Icons.Outlined.AutoAwesome else Icons.Outlined.Description,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = if (it.ai == true) MaterialTheme.colorScheme.tertiary else MaterialTheme.colorScheme.primary,
          )
        }
        // Weight 1f lets the text column take the width left between the icon block and the
        // chevron.
        Column(modifier = Modifier.weight(1f).padding(horizontal = 10.dp)) {
          Text(
            it.title ?: "",
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
          )
          // The preview is cut to 90 characters before ellipsis, and an empty result shows the
          // placeholder instead.
          Text(
            plain(it.body).take(90).ifEmpty { "（空）" },
            fontSize = 12.5.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
          )
          // A null or non-positive count is dropped, while 350 becomes "350 字".
          val chars = it.chars?.takeIf { c -> c > 0 }?.let { c -> "$c 字" }
          // Null parts vanish before joining. The author shows only when mine is exactly false, so
          // a note with ai true and 350 chars gives "AI 生成 · 350 字" plus any time part.
          Text(
            listOfNotNull(
              if (it.ai == true) "AI 生成" else null,
              if (it.mine == false) it.author else null,
              it.updated?.let(::ago),
              chars,
            ).joinToString(" · "),
            fontSize = 11.5.sp,
            color = MaterialTheme.colorScheme.outline,
          )
        }
        Icon(
          Icons.Filled.ChevronRight,
          contentDescription = null,
          tint = MaterialTheme.colorScheme.outline,
        )
      }
    }
  }
}
