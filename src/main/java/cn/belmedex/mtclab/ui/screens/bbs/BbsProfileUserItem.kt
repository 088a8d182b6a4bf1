/*
 * Lazy-list item content that passes the BProfileRow at the given index straight to UserRow, with
 * no conversion.
 */
package cn.belmedex.mtclab.ui.screens.bbs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import cn.belmedex.mtclab.bbs.BProfileRow

class BbsProfileUserItem(
    private val items: List<BProfileRow>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        UserRow(items[index])
    }
}
