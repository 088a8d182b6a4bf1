/*
 * Callback that reopens its bound draft by handing both the draft's id and kind to the navigator.
 */
package cn.belmedex.mtclab.ui.screens.bbs

import cn.belmedex.mtclab.bbs.BDraft

/**
 * [BbsNav.compose]：[id] 为草稿 ID。
 */
internal class OpenDraftAction(
    private val nav: BbsNav,
    private val draft: BDraft,
) : () -> Unit {
    override fun invoke() {
        nav.compose(draft.id, draft.kind)
    }
}
