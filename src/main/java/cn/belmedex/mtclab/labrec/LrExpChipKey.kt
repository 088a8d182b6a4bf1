/*
 * Turns an index into the key of the experiment at that position.
 */
package cn.belmedex.mtclab.labrec

internal class LrExpChipKey(
    private val key: (LrExp) -> Any,
    private val items: List<LrExp>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
