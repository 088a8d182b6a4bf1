/*
 * Click handler that marks one reply for deletion by writing that reply's id into shared state
 * owned elsewhere.
 */
package cn.belmedex.mtclab.ui.screens.bbs

import androidx.compose.runtime.MutableState
import cn.belmedex.mtclab.bbs.BReply

internal class DeleteReplyClick(
    private val r: BReply, private val deleteTargetDelegate: MutableState<Int?>,
) : Function0<Unit> {
    override fun invoke() { deleteTargetDelegate.value = r.id }
}
