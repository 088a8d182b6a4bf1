/*
 * A function that returns null for any item and ignores its argument.
 */
package cn.belmedex.mtclab.labrec

internal object NullItemMapping : (Any?) -> Void? {
    public override fun invoke(item: Any?): Void? {
        return null
    }
}
