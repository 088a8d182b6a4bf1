/*
 * Adapts a per-draft key function to lookup by index; an index outside items makes the get throw.
 */
package cn.belmedex.mtclab.ui.screens.bbs

import cn.belmedex.mtclab.bbs.BDraft

// Maps a list index to the key of the draft at that index.
class DraftItemKeyLookup(
    private val key: Function1<BDraft, Any>,
    private val items: List<BDraft>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
