/*
 * Click handler that sets the view model's journal filter to this paper's journal;
 * PaperListItemContent passes it to PaperCard as onJournalClick.
 */
package cn.belmedex.mtclab.ui.screens.paper

import cn.belmedex.mtclab.data.model.Paper
import cn.belmedex.mtclab.ui.viewmodel.PaperViewModel

internal class PaperListJournalFilterClick(
    private val viewModel: PaperViewModel,
    private val paper: Paper,
) : () -> Unit {
    override fun invoke() {
        viewModel.setJournalFilter(paper.journal)
    }
}
