/*
 * Composes one paper row: it looks up the paper by index, builds handlers for clicking the paper,
 * its author and its journal, and passes them to PaperCard.
 */
package cn.belmedex.mtclab.ui.screens.paper

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import cn.belmedex.mtclab.data.model.Paper
import cn.belmedex.mtclab.ui.viewmodel.PaperViewModel

internal class PaperListItemContent(
    private val items: List<Paper>,
    private val onPaperClick: (Int) -> Unit,
    private val viewModel: PaperViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val paper = items[index]
        // Keying remember on its inputs keeps the same handler instances across recompositions
        // while the callback and paper stay unchanged, so PaperCard receives equal lambdas. A
        // different paper at this index creates new handlers.
        val onClick = remember(onPaperClick, paper) {
            PaperListPaperClick(onPaperClick, paper)
        }
        val onAuthorClick = remember(viewModel, paper) {
            PaperListAuthorFilterClick(viewModel, paper)
        }
        val onJournalClick = remember(viewModel, paper) {
            PaperListJournalFilterClick(viewModel, paper)
        }
        PaperCard(
            paper = paper,
            onClick = onClick,
            onAuthorClick = onAuthorClick,
            onJournalClick = onJournalClick,
        )
    }
}
