/*
 * Returns null for any item, whatever the argument.
 */
package cn.belmedex.mtclab.cal

object MonthNoKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
