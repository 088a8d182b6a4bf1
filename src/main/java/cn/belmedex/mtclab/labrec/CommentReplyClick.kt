/*
 * Click handler that marks comment c as the one being replied to.
 */
package cn.belmedex.mtclab.labrec

import androidx.compose.runtime.MutableState

internal class CommentReplyClick(private val c: LrComment, private val reply: MutableState<LrComment?>) :
    () -> Unit {
    override fun invoke() {
        reply.value = c
    }
}
