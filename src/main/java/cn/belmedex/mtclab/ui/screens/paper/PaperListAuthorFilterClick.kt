/*
 * Click handler that sets the view model's author filter from this paper's author id and author
 * name.
 */
package cn.belmedex.mtclab.ui.screens.paper

import cn.belmedex.mtclab.data.model.Paper
import cn.belmedex.mtclab.ui.viewmodel.PaperViewModel

internal class PaperListAuthorFilterClick(
    private val viewModel: PaperViewModel,
    private val paper: Paper,
) : () -> Unit {
    override fun invoke() {
        viewModel.setAuthorFilter(paper.authorId, paper.authorName)
    }
}
