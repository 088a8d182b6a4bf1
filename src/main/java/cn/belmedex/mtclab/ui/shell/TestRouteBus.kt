/*
 * Holds a pending route, null when none, and a check that accepts listed fixed routes or chat,
 * bbs-post or event plus digits.
 */
package cn.belmedex.mtclab.ui.shell

import kotlinx.coroutines.flow.MutableStateFlow

object TestRouteBus {
    val pending = MutableStateFlow<String?>(null)
    // 白名单：无参路由；带数字 id 的路由由正则匹配
    private val exact = setOf(
        "home", "chats", "calendar", "labrec", "wenxian", "bbs",
        "sci-ai-hub", "profile", "appearance", "settings", "phone",
        "articles", "notices", "tasks", "experiments", "team",
        "ai-assistant", "literature-assistant", "paper-list"
    )
    /**
     * For example, "chat/42" passes, while "chat/" or "chat/4a" fails.
     */
    fun allowed(r: String): Boolean = r in exact || r.matches(Regex("^(chat|bbs-post|event)/\\d+\$"))
}
