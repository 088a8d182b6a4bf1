/*
 * Renders one entry of a lazy comment list: the comment at index i, then every comment that kids
 * lists under its id. Each row gets a reply handler and a submit handler, cached with remember so
 * recomposition reuses them until a key changes. All reply handlers get the shared reply state,
 * and all submit handlers get itemsState. The Boolean passed to LrCommentItem is false for the
 * top-level comment and true for each child.
 */
package cn.belmedex.mtclab.labrec

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

class LrCommentsItemContent(
    private val items: List<LrComment>,
    private val coroutineScope: CoroutineScope,
    private val repo: LrRepository,
    private val file: LrFile,
    private val ctx: Context,
    private val kids: Map<Int?, List<LrComment>>,
    private val reply: MutableState<LrComment?>,
    private val itemsState: MutableState<List<LrComment>?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val c = items[i]
        val onReply = remember(c) { openReply(c, reply) }
        val onSubmit = remember(coroutineScope, repo, c, file, ctx) {
            submitComment(coroutineScope, repo, c, file, ctx, itemsState)
        }
        LrCommentItem(c, false, onReply, onSubmit)
        // A comment with no entry in kids renders alone.
        for (r in kids[c.id] ?: emptyList()) {
            // Replies under a child still target the top-level comment.
            val onKidReply = remember(c) { openReply(c, reply) }
            // Unlike the reply handler, submit is built from and keyed on the child r rather than
            // the top-level comment.
            val onKidSubmit = remember(coroutineScope, repo, r, file, ctx) {
                submitComment(coroutineScope, repo, r, file, ctx, itemsState)
            }
            LrCommentItem(r, true, onKidReply, onKidSubmit)
        }
    }
}
