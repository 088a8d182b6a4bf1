/*
 * Turns a key function on kind strings into a lookup by list index.
 */
package cn.belmedex.mtclab.ui.screens.bbs

private class KindTabsKeyAt(
    private val key: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
