/*
 * Click handler that marks a reply for reporting by writing its id into the shared report-target
 * state.
 */
package cn.belmedex.mtclab.ui.screens.bbs

import androidx.compose.runtime.MutableState
import cn.belmedex.mtclab.bbs.BReply

internal class ReportReplyClick(
    private val r: BReply, private val reportTargetDelegate: MutableState<Int?>,
) : Function0<Unit> {
    override fun invoke() { reportTargetDelegate.value = r.id }
}
