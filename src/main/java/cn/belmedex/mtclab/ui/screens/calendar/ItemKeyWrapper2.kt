/*
 * Turns a per-item key function into a per-index one by reading items[index].
 */
package cn.belmedex.mtclab.ui.screens.calendar

internal fun ItemKeyWrapper2(key: (item: Any?) -> Any, items: List<Any?>): (index: Int) -> Any {
    return { index: Int -> key.invoke(items[index]) }
}
