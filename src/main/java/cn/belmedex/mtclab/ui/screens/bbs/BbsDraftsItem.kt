/*
 * Draws one draft card in a lazy list. invoke looks up the draft at the given index and shows it
 * in a full-width rounded card with the card color. Tapping the card runs OpenDraftNavAction for
 * that draft. The card body is BbsDraftItem, which receives the same colors, nav, view model and
 * confirmDel state unchanged, so anything that reads confirmDel sees values written inside the
 * row.
 */
package cn.belmedex.mtclab.ui.screens.bbs

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.belmedex.mtclab.bbs.BDraft
import cn.belmedex.mtclab.ui.viewmodel.BbsDraftsViewModel

internal class BbsDraftsItem(
    private val items: List<BDraft>,
    private val colors: BbsColors,
    private val nav: BbsNav,
    private val viewModel: BbsDraftsViewModel,
    private val confirmDel: MutableState<Int?>,
) {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items' bounds, since List.get throws IndexOutOfBoundsException
        // otherwise.
        val draft = items[index]
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 5.dp),
            shape = RoundedCornerShape(14.dp),
            color = colors.card,
            onClick = OpenDraftNavAction(nav, draft),
        ) { BbsDraftItem(draft, colors, nav, viewModel, confirmDel) }
    }
}
