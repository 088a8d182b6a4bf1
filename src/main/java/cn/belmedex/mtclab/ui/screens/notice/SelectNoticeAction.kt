/*
 * Callback for choosing a notice: it stores the notice as the current selection and asks the view
 * model to mark it read.
 */
package cn.belmedex.mtclab.ui.screens.notice

import androidx.compose.runtime.MutableState
import cn.belmedex.mtclab.data.api.Notice
import cn.belmedex.mtclab.ui.viewmodel.NoticeViewModel

internal class SelectNoticeAction constructor(
    private val notice: Notice,
    private val viewModel: NoticeViewModel,
    private val selectedNotice: MutableState<Notice?>
) : Function0<Unit> {
    override fun invoke() {
        selectedNotice.value = notice
        // Only unread notices call the view model; choosing a read notice just updates the
        // selection.
        if (!notice.isRead) {
            viewModel.markAsRead(notice.id)
        }
        return
    }
}
