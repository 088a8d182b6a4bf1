/*
 * Resolves a chip index to the key computed from the pair at that index.
 */
package cn.belmedex.mtclab.labrec

internal class LrPairChipKey(
    private val key: (Pair<String, String>) -> Any,
    private val items: List<Pair<String, String>>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
