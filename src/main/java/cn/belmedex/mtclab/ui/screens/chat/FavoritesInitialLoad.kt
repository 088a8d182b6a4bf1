package cn.belmedex.mtclab.ui.screens.chat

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
