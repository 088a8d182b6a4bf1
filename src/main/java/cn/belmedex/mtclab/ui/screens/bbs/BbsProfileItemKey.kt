package cn.belmedex.mtclab.ui.screens.bbs

/** Maps a lazy list index to the key of the item at that index. */
internal class BbsProfileItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * The index must lie within items. Compose lazy lists reject duplicate keys, so key must give
     * each item a unique value.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
