package cn.belmedex.mtclab.ui.screens.chat

// Maps a lazy-list index to the content type of the item at that index.
class ContactPickerItemType<T>(private val contentType: (T) -> Any?, private val items: List<T>) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        // An index outside items throws; the list must match the lazy list.
        return contentType(items[index])
    }
}
