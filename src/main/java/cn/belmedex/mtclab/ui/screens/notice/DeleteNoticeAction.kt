/*
 * Wraps deletion of one notice as a no-argument callback that sends only that notice's id to the
 * view model.
 */
package cn.belmedex.mtclab.ui.screens.notice

import cn.belmedex.mtclab.data.api.Notice
import cn.belmedex.mtclab.ui.viewmodel.NoticeViewModel

internal class DeleteNoticeAction constructor(
    private val viewModel: NoticeViewModel,
    private val notice: Notice
) : Function0<Unit> {
    override fun invoke() {
        viewModel.deleteNotice(notice.id)
        return
    }
}
