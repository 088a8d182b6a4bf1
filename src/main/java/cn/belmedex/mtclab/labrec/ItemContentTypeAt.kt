package cn.belmedex.mtclab.labrec

/**
 * Maps an item index to the `contentType` of the item at that index in [items].
 */
class ItemContentTypeAt(
    private val contentType: (LrSub) -> Any?,
    private val items: List<LrSub>,
) : (Int) -> Any? {

    /**
     * p1 must be a valid index of items. A null result is a valid content type.
     */
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
