/*
 * Maps an index to the content type of that experiment, possibly null.
 */
package cn.belmedex.mtclab.labrec

internal class LrExpChipType(
    private val contentType: (LrExp) -> Any?,
    private val items: List<LrExp>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
