package cn.belmedex.mtclab.labrec

/**
 * Index-to-content-type adapter for experiment chips. i must index items.
 */
private class LrExpChipType(
    private val contentType: (LrExp) -> Any?,
    private val items: List<LrExp>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
