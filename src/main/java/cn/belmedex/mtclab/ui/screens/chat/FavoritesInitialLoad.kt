package cn.belmedex.mtclab.ui.screens.chat

import kotlinx.coroutines.launch

/**
 * Delegates to the shared page loader. Only append = false differs, so a first load and later
 * pages share one state handling.
 */
private fun favoritesInitialLoad(
    scope: kotlinx.coroutines.CoroutineScope,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    repo: cn.belmedex.mtclab.chat.ChatRepository,
    kind: androidx.compose.runtime.MutableState<String?>,
    items: androidx.compose.runtime.MutableState<List<cn.belmedex.mtclab.chat.ChatFav>>,
    more: androidx.compose.runtime.MutableState<Boolean>,
    error: androidx.compose.runtime.MutableState<String>,
) {
    favoritesLoadPage(scope, loading, repo, kind, items, more, error, append = false)
}

/**
 * Loads one page of favorites of [kind] (null = all). append = false starts from the first page
 * and replaces [items]; append = true continues after the last loaded item. Skipped while a load
 * runs; a failure keeps the list and sets [error].
 */
private fun favoritesLoadPage(
    scope: kotlinx.coroutines.CoroutineScope,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    repo: cn.belmedex.mtclab.chat.ChatRepository,
    kind: androidx.compose.runtime.MutableState<String?>,
    items: androidx.compose.runtime.MutableState<List<cn.belmedex.mtclab.chat.ChatFav>>,
    more: androidx.compose.runtime.MutableState<Boolean>,
    error: androidx.compose.runtime.MutableState<String>,
    append: Boolean,
) {
    if (loading.value) return
    loading.value = true
    scope.launch {
        val resp = repo.listFavorites(kind.value, if (append) items.value.lastOrNull()?.id else null)
        loading.value = false
        if (resp.ok) {
            items.value = if (append) items.value + resp.favs else resp.favs
            more.value = resp.more
            error.value = ""
        } else error.value = resp.error ?: "加载失败"
    }
}
