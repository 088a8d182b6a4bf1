/*
 * A dispose result that passes null to BbsLinkRouter.setHandler, clearing any handler set earlier.
 */
package cn.belmedex.mtclab.navigation

import androidx.compose.runtime.DisposableEffectResult

import cn.belmedex.mtclab.ui.screens.bbs.BbsLinkRouter

private class NavGraphDisposeEffect : DisposableEffectResult {
    override fun dispose() {
        // 退出时清除链接处理器
        BbsLinkRouter.setHandler(null)
    }
}
