/*
 * Click handler that passes this paper's id to the onPaperClick callback when invoked.
 */
package cn.belmedex.mtclab.ui.screens.paper

import cn.belmedex.mtclab.data.model.Paper

internal class PaperListPaperClick(
    private val onPaperClick: (Int) -> Unit,
    private val paper: Paper,
) : () -> Unit {
    override fun invoke() {
        onPaperClick(paper.id)
    }
}
