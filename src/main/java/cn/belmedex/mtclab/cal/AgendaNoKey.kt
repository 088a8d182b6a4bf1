/*
 * Ignores its argument and returns null for every item.
 */
package cn.belmedex.mtclab.cal

object AgendaNoKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
