/*
 * Holds one reply and two shared states, and a click writes both, so the composer is opened with
 * that reply already set.
 */
package cn.belmedex.mtclab.ui.screens.bbs

import androidx.compose.runtime.MutableState
import cn.belmedex.mtclab.bbs.BReply

// Quotes the reply and opens the composer.
internal class QuoteReplyClick(
    private val r: BReply,
    private val quoteDelegate: MutableState<BReply?>,
    private val composerOpenDelegate: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        quoteDelegate.value = r; composerOpenDelegate.value = true
    }
}
