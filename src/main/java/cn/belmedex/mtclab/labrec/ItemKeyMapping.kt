/*
 * Maps index i to key(items[i]); i must be within the bounds of items.
 */
package cn.belmedex.mtclab.labrec

internal class ItemKeyMapping<T>(private val key: (T) -> Any, private val items: List<T>) :
    (Int) -> Any {
    override fun invoke(i: Int): Any {
        return key(items.get(i))
    }
}
