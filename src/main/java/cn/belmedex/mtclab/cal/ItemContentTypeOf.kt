/*
 * Turns a per-person contentType function into a lookup by list index.
 */
package cn.belmedex.mtclab.cal

class ItemContentTypeOf(private val contentType: (CalPerson) -> Any?, private val items: List<CalPerson>) : (Int) -> Any? {
    override fun invoke(i: Int) = contentType(items[i])
}
