package cn.belmedex.mtclab.labrec

/**
 * Maps an item index to the `key` of the item at that index in [items].
 */
class ItemKeyAt(
    private val key: (LrSub) -> Any,
    private val items: List<LrSub>,
) : (Int) -> Any {

    /**
     * p1 must be a valid index of items, otherwise List.get throws.
     */
    override fun invoke(p1: Int): Any = key(items[p1])
}
