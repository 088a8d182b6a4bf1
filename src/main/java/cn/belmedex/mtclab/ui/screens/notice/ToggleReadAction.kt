/*
 * No-argument callback that passes the whole notice, not only its id, to the view model's
 * read-state toggle.
 */
package cn.belmedex.mtclab.ui.screens.notice

import cn.belmedex.mtclab.data.api.Notice
import cn.belmedex.mtclab.ui.viewmodel.NoticeViewModel

internal class ToggleReadAction constructor(
    private val viewModel: NoticeViewModel,
    private val notice: Notice
) : Function0<Unit> {
    override fun invoke() {
        viewModel.toggleReadState(notice)
        return
    }
}
