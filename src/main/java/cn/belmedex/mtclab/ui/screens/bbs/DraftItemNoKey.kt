/*
 * Key function that returns null for every draft, whatever the draft holds.
 */
package cn.belmedex.mtclab.ui.screens.bbs

import cn.belmedex.mtclab.bbs.BDraft

object DraftItemNoKey : Function1<BDraft, Nothing?> {
    override fun invoke(p1: BDraft): Nothing? = null
}
