/*
 * Suspending action that opens chat for a profile user by passing the user's id to nav.chat.
 */
package cn.belmedex.mtclab.ui.screens.bbs

import cn.belmedex.mtclab.bbs.BProfileUser

private class BbsProfileChatOpener(private val nav: BbsNav, private val user: BProfileUser) {
    suspend operator fun invoke() { nav.chat(user.id) }
}
