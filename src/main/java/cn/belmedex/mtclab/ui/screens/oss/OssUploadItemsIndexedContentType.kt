/*
 * Content-type lambda for the upload list that indexes items, throwing when out of range, and
 * always returns null.
 */
package cn.belmedex.mtclab.ui.screens.oss

import cn.belmedex.mtclab.ui.viewmodel.SelectedFile

internal class OssUploadItemsIndexedContentType(
    private val items: List<SelectedFile>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
