/*
 * Defines the top-level destinations, each with a route, a label and an outlined and filled icon
 * pair, where railOnly marks entries kept out of the bottom bar. The companion's of function maps
 * any route string, including child and id-bearing routes, back to the destination that owns it,
 * or to null.
 */
package cn.belmedex.mtclab.ui.shell

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LocalLibrary
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Science
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.LocalLibrary
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Science
import androidx.compose.ui.graphics.vector.ImageVector

/** 移动端底部 Tab + 平板端侧栏的顶级目的地 */
enum class TopDest(
    val route: String,
    val label: String,
    val icon: ImageVector,
    val iconOn: ImageVector,
    val railOnly: Boolean = false, // true：不进底栏，仅在侧栏显示
) {
    HOME("home", "首页", Icons.Outlined.Home, Icons.Filled.Home),
    CHATS("chats", "消息", Icons.Outlined.ChatBubbleOutline, Icons.Filled.ChatBubble),
    CALENDAR("calendar", "日历", Icons.Outlined.CalendarMonth, Icons.Filled.CalendarMonth),
    LABREC("labrec", "实验", Icons.Outlined.Science, Icons.Filled.Science),
    WENXIAN("wenxian", "文献", Icons.Outlined.LocalLibrary, Icons.Filled.LocalLibrary, railOnly = true),
    BBS("bbs", "论坛", Icons.Outlined.Forum, Icons.Filled.Forum, railOnly = true),
    PROFILE("profile", "我的", Icons.Outlined.Person, Icons.Filled.Person);

    companion object {
        /** 解析路由所属顶级目的地（子页/动态段归属其父 tab，未知路由返回 null） */
        fun of(route: String?): TopDest? = when {
            // This check comes first so the later branches see a non-null String and can call
            // startsWith on it.
            route == null -> null
            route == "home" -> HOME
            // Prefix matching keeps child pages together: "chat/7" and "chat-contacts" both
            // resolve to CHATS.
            route == "chats" || route.startsWith("chat/") || route == "chat-contacts" -> CHATS
            route == "calendar" || route.startsWith("event/") -> CALENDAR
            route == "labrec" -> LABREC
            route == "wenxian" -> WENXIAN
            // Any "bbs-" prefix, such as "bbs-post/3", falls under BBS; unmatched routes such as
            // "team" give null.
            route == "bbs" || route.startsWith("bbs-") -> BBS
            // Several settings-style pages share PROFILE, so that tab stays selected on them.
            route == "profile" || route == "phone" || route == "settings" || route == "appearance" || route == "attendance" -> PROFILE
            else -> null
        }
    }
}
