/*
 * Same as OpenDraftAction: each call forwards the draft's id and kind to nav.compose.
 */
package cn.belmedex.mtclab.ui.screens.bbs

import cn.belmedex.mtclab.bbs.BDraft

internal class OpenDraftNavAction(
    private val nav: BbsNav,
    private val draft: BDraft,
) : () -> Unit {
    override fun invoke() {
        nav.compose(draft.id, draft.kind)
    }
}
