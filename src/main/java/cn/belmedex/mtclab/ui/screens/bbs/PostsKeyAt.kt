/*
 * Turns a per-post key function into a lookup by list index.
 */
package cn.belmedex.mtclab.ui.screens.bbs

import cn.belmedex.mtclab.bbs.BPost

private class PostsKeyAt(
    private val key: (BPost) -> Any,
    private val items: List<BPost>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
