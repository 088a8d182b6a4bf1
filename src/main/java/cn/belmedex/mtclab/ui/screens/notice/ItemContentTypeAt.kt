/*
 * Lets a lazy list ask for an item's content type by position, by applying a per-item function to
 * the item at that position.
 */
package cn.belmedex.mtclab.ui.screens.notice

internal class ItemContentTypeAt<T : Any?> constructor(
    private val contentType: Function1<T, Any?>,
    private val items: List<T>
) : Function1<Int, Any?> {
    public override fun invoke(index: Int): Any? {
        // An index outside the captured list makes get throw.
        val item: T = this.items.get(index)
        return this.contentType.invoke(item)
    }
}
