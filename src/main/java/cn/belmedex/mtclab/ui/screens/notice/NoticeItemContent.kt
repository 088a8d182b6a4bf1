/*
 * Draws one row of a lazy list from a position. It looks up the notice at that position, builds
 * delete, toggle-read and select callbacks for it, and passes them with the notice to
 * SwipeToDismissNoticeCard.
 */
package cn.belmedex.mtclab.ui.screens.notice

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import cn.belmedex.mtclab.data.api.Notice
import cn.belmedex.mtclab.ui.viewmodel.NoticeViewModel

internal class NoticeItemContent constructor(
    private val items: List<Notice>,
    private val viewModel: NoticeViewModel,
    private val selectedNotice: MutableState<Notice?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within the list given at construction, or get throws.
        val notice: Notice = this.items.get(index)
        // Actions are kept across recompositions while the view model and the notice stay the same.
        val onDelete: DeleteNoticeAction = remember(this.viewModel, notice) {
            DeleteNoticeAction(this.viewModel, notice)
        }
        val onToggleRead: ToggleReadAction = remember(this.viewModel, notice) {
            ToggleReadAction(this.viewModel, notice)
        }
        // Every row drawn by this object writes into the same selectedNotice state, so they all
        // share one selection.
        val onSelect: SelectNoticeAction = remember(notice, this.viewModel) {
            SelectNoticeAction(notice, this.viewModel, this.selectedNotice)
        }
        SwipeToDismissNoticeCard(notice, onDelete, onToggleRead, onSelect)
    }
}
