/*
 * Gives the key of the submission found at the given index.
 */
package cn.belmedex.mtclab.labrec

internal class LrSubKey(
    private val key: (LrSub) -> Any,
    private val items: List<LrSub>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
