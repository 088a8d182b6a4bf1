/*
 * Turns a per-item content-type function into a per-index one through items[index].
 */
package cn.belmedex.mtclab.ui.screens.calendar

internal fun ItemContentTypeWrapper(contentType: (item: Any?) -> Any?, items: List<Any?>): (index: Int) -> Any? {
    return { index: Int -> contentType(items[index]) }
}
