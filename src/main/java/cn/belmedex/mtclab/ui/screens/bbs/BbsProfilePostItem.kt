/*
 * Lazy-list item content that turns the BProfileRow at the given index into a post with toPost and
 * draws it as a PostCard.
 */
package cn.belmedex.mtclab.ui.screens.bbs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import cn.belmedex.mtclab.bbs.BProfileRow

class BbsProfilePostItem(
    private val items: List<BProfileRow>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        PostCard(items[index].toPost())
    }
}
