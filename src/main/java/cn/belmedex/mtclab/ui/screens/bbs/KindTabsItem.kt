/*
 * Draws one pill of a lazy tab strip from a list of key/label pairs. Because invoke extends
 * LazyItemScope, it runs inside a lazy list item and is given an index into items. A tap only
 * reports the key through onPick, so the highlight moves only when the caller passes a new cur.
 */
package cn.belmedex.mtclab.ui.screens.bbs

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.belmedex.mtclab.ui.theme.skin.LocalSkinTokens

/** 分类 Tab 条中的单个 item：选中时高亮，「未处理」附带计数。 */
internal class KindTabsItem(
    private val items: List<Pair<String, String>>,
    private val cur: String,
    private val colors: BbsColors,
    private val onPick: (String) -> Unit,
    private val unsolved: Int,
) {
    @Composable
    operator fun LazyItemScope.invoke(idx: Int) {
        // idx must be within items, or the lookup throws IndexOutOfBoundsException.
        val (k, n) = items[idx]
        // Selection compares the key, not the label.
        val sel = k == cur
        // Clipping comes before background so the fill is rounded, and clickable comes before
        // padding so the padded area also takes taps.
        Box(
            Modifier.clip(RoundedCornerShape(18.dp)).background(
                if (sel) colors.text else Color.Transparent
            ).clickable { onPick(k) }
                .padding(horizontal = 14.dp, vertical = 7.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    n, fontSize = 14.sp, fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Normal,
                    color = if (sel) LocalSkinTokens.current.opaqueBackground else colors.sub,
                )
                // 「未处理」计数
                if (k == "unsolved" && unsolved > 0) {
                    // A count of 0 shows nothing; a count of 3 adds the text "3".
                    Spacer(Modifier.width(4.dp))
                    Text(
                        unsolved.toString(), fontSize = 11.sp, fontWeight = FontWeight.Bold,
                        color = if (sel) LocalSkinTokens.current.opaqueBackground else colors.help,
                    )
                }
            }
        }
    }
}
