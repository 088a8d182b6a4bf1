/*
 * Fetches the next page of server search results into a SearchPager, updating its loading flag,
 * next cursor and error.
 */
package cn.belmedex.mtclab.ui.screens.chat

import cn.belmedex.mtclab.chat.ChatRepository

/** Load one more page of server-side search results. */
internal suspend fun serverSearchMore(p: SearchPager, repo: ChatRepository, q: String, conv: Int?, kind: String?) {
    p.loading = true
    val r = repo.search(q.trim(), conv, kind, p.next)
    // Cleared before the result check, so it resets on success and on failure.
    p.loading = false
    if (r.ok) {
        p.items = p.items + r.messages
        // When r.more is false, the cursor is set to 0.
        p.next = if (r.more) r.next else 0
    } else p.error = r.error
}
