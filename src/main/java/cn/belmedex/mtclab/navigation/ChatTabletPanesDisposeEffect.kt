/*
 * When disposed, passes null to BbsLinkRouter.setHandler to clear the shared BBS link handler.
 */
package cn.belmedex.mtclab.navigation

import androidx.compose.runtime.DisposableEffectResult

import cn.belmedex.mtclab.ui.screens.bbs.BbsLinkRouter

private class ChatTabletPanesDisposeEffect : DisposableEffectResult {
    override fun dispose() {
        BbsLinkRouter.setHandler(null)
    }
}
