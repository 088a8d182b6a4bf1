/*
 * Deletes one favorite through the repository; on failure the list stays unchanged and a short
 * toast is shown.
 */
package cn.belmedex.mtclab.ui.screens.chat

import android.widget.Toast

private suspend fun removeFavoriteAndUpdate(
    repo: cn.belmedex.mtclab.chat.ChatRepository,
    fav: cn.belmedex.mtclab.chat.ChatFav,
    ctx: android.content.Context,
    items: androidx.compose.runtime.MutableState<List<cn.belmedex.mtclab.chat.ChatFav>>,
) {
    if (repo.removeFavorite(fav.id)) {
        // Filtering by id drops every entry that shares that id.
        items.value = items.value.filterNot { it.id == fav.id }
    } else {
        Toast.makeText(ctx, "删除失败", Toast.LENGTH_SHORT).show()
    }
}
