/*
 * Turns a per-post content-type function into a lookup by list index, whose results may be null.
 */
package cn.belmedex.mtclab.ui.screens.bbs

import cn.belmedex.mtclab.bbs.BPost

private class PostsTypeAt(
    private val contentType: (BPost) -> Any?,
    private val items: List<BPost>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
