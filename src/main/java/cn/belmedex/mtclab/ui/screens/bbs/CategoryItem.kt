/*
 * Renders one category pill for a lazy list row, showing it as selected when its slug matches the
 * current filter and selecting it on tap.
 */
package cn.belmedex.mtclab.ui.screens.bbs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import cn.belmedex.mtclab.bbs.BCategory
import cn.belmedex.mtclab.ui.viewmodel.BbsListState
import cn.belmedex.mtclab.ui.viewmodel.BbsListViewModel

@Composable
internal fun CategoryItem(
    scope: LazyItemScope,
    index: Int,
    items: List<BCategory>,
    colors: BbsColors,
    vm: BbsListViewModel,
    state: State<BbsListState>,
) {
    val c = items[index]
    // The pill is on only while the view model's chosen category equals this category's slug.
    CatPill(
        label = c.name,
        color = catColor(c, colors.accent),
        on = state.value.cat == c.slug,
        count = c.n,
        onClick = { vm.setCat(c.slug) },
    )
}
