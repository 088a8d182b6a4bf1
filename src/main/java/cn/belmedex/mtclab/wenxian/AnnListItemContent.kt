/*
 * Draws one list row by looking up the WxAnn at the index and rendering it with AnnCard, passing
 * true where AnnListAltItemContent passes false.
 */
package cn.belmedex.mtclab.wenxian

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class AnnListItemContent(
  private val items: List<WxAnn>,
  private val onOpen: (WxAnn) -> Unit,
  private val onMore: (WxAnn) -> Unit,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    val item = items[index]
    AnnCard(item, true, onOpen, onMore)
  }
}
