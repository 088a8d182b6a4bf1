/*
 * Turns a per-person key function into a lookup by list index; an index outside items throws.
 */
package cn.belmedex.mtclab.cal

class ItemKeyOf(private val key: (CalPerson) -> Any, private val items: List<CalPerson>) : (Int) -> Any {
    override fun invoke(i: Int) = key(items[i])
}
