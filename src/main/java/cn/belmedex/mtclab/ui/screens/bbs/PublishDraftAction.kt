/*
 * Callback that asks the view model to publish its bound draft, passing a PostIdAction so any post
 * id reported back opens through nav.
 */
package cn.belmedex.mtclab.ui.screens.bbs

import cn.belmedex.mtclab.bbs.BDraft
import cn.belmedex.mtclab.ui.viewmodel.BbsDraftsViewModel

internal class PublishDraftAction(
    private val vm: BbsDraftsViewModel,
    private val draft: BDraft,
    private val nav: BbsNav,
) : () -> Unit {
    override fun invoke() {
        // A new PostIdAction is built on every call, wrapping the same nav.
        vm.publish(draft.id, PostIdAction(nav))
    }
}
