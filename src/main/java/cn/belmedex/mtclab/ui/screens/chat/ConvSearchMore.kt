package cn.belmedex.mtclab.ui.screens.chat

/** Paginate the in-conversation search when the reader scrolls near the end of the list. */
internal suspend fun convSearchMore(i: Int, pager: SearchPager, more: () -> Unit) {
    // With 20 items, indexes 16 and up trigger more(); with fewer than four items, any index does.
    if (i >= pager.items.size - 4) more()
}
