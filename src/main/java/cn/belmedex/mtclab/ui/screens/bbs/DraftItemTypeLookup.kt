/*
 * Adapts a per-draft content-type function to lookup by index; an index outside the bounds of
 * items makes the get throw.
 */
package cn.belmedex.mtclab.ui.screens.bbs

import cn.belmedex.mtclab.bbs.BDraft

// Maps a list index to the content type of the draft at that index.
class DraftItemTypeLookup(
    private val contentType: Function1<BDraft, Any>,
    private val items: List<BDraft>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
