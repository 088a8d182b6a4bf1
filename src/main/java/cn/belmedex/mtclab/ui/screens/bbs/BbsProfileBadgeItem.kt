/*
 * Draws the lazy list item at an index as a BadgeCard; the cast to BBadge throws if the item is
 * another type.
 */
package cn.belmedex.mtclab.ui.screens.bbs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import cn.belmedex.mtclab.bbs.BBadge

internal class BbsProfileBadgeItem(private val items: List<Any?>) {
    @Composable
    fun invoke(scope: LazyItemScope, i: Int) {
        val b = items[i] as BBadge
        BadgeCard(b)
    }
}
