/*
 * Renders one reply row of a lazy list: it casts the item at the index to BReply, then hands
 * ReplyItem four click handlers, each bound to that reply and to the shared state it writes.
 */
package cn.belmedex.mtclab.ui.screens.bbs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import cn.belmedex.mtclab.bbs.BPost
import cn.belmedex.mtclab.bbs.BReply
import cn.belmedex.mtclab.ui.viewmodel.BbsDetailViewModel

// ── Top-level class for reply-item composable ──
internal class ReplyItemContent(
    private val items: List<*>,
    private val post: BPost,
    private val vm: BbsDetailViewModel,
    private val quoteDelegate: MutableState<BReply?>,
    private val composerOpenDelegate: MutableState<Boolean>,
    private val reportTargetDelegate: MutableState<Int?>,
    private val deleteTargetDelegate: MutableState<Int?>,
    private val reactPickerDelegate: MutableState<Int?>,
) {
    @Composable fun Content(scope: LazyItemScope, i: Int) {
        // The cast throws ClassCastException if the list holds anything but a BReply at this
        // index.
        val r = items[i] as BReply
        // remember(r) keeps each handler object across recompositions until the reply instance
        // changes, so ReplyItem receives the same callbacks instead of new ones.
        ReplyItem(
            r = r, post = post, vm = vm,
            onQuote = remember(r) { QuoteReplyClick(r, quoteDelegate, composerOpenDelegate) },
            onReport = remember(r) { ReportReplyClick(r, reportTargetDelegate) },
            onDelete = remember(r) { DeleteReplyClick(r, deleteTargetDelegate) },
            onReactPicker = remember(r) { ReactPickerClick(r, reactPickerDelegate) },
        )
    }
}
