/*
 * Defines each navigation destination as an object that carries its route pattern. Names in braces
 * mark arguments inside a pattern. The helper functions build the concrete strings that are
 * navigated to. Path arguments like {id} always appear in the built route. The query-style
 * patterns for paper-list and paper-edit let their helpers leave out arguments they don't set.
 * Free text is URI-encoded before it goes into a query string.
 */
package cn.belmedex.mtclab.navigation

import android.net.Uri

import cn.belmedex.mtclab.ui.screens.bbs.BbsRoutes

sealed class Screen(val route: String) {
    object Login : Screen("login")
    object Otp : Screen("otp")
    object Home : Screen("home")
    object Phone : Screen("phone")
    object ExperimentList : Screen("experiments")
    /**
     * Example: createRoute(42) gives "experiment/42", which fits the {id} pattern.
     */
    object ExperimentDetail : Screen("experiment/{id}") {
        fun createRoute(id: Int) = "experiment/$id"
    }

    object TeamStudentDetail : Screen("team-student/{id}") {
        fun createRoute(id: Int) = "team-student/$id"
    }

    object TaskList : Screen("tasks")
    object TaskDetail : Screen("task/{id}") {
        fun createRoute(id: Int) = "task/$id"
    }
    object Attendance : Screen("attendance")
    object NoticeList : Screen("notices")
    object ArticleList : Screen("articles")
    object ArticleDetail : Screen("article/{id}") {
        fun createRoute(id: Int) = "article/$id"
    }
    object ChatList : Screen("chats")
    object Chat : Screen("chat/{conv}") {
        fun createRoute(conv: Int) = "chat/$conv"
    }
    object ChatContacts : Screen("chat-contacts")

    // 论坛 BBS
    object Bbs : Screen("bbs") {
        /**
         * Takes its string from BbsRoutes.forPath, with or without a path, while the object's own
         * route stays "bbs".
         */
        fun createRoute(path: String? = null) = BbsRoutes.forPath(path)
    }

    object Team : Screen("team")
    object Profile : Screen("profile")
    object Settings : Screen("settings")
    object Appearance : Screen("appearance")
    object LabRec : Screen("labrec")

    // ---- LabRec 论文模块 ----
    object PaperList : Screen("paper-list?authorId={authorId}&authorName={authorName}&journal={journal}") {
        fun baseRoute() = "paper-list"
        /**
         * Encoding stops spaces, & or = from breaking the query, so authorRoute(7, "A B") gives
         * paper-list?authorId=7&authorName=A%20B.
         */
        fun authorRoute(id: Int, name: String) = "paper-list?authorId=$id&authorName=${Uri.encode(name)}"
        fun journalRoute(journal: String) = "paper-list?journal=${Uri.encode(journal)}"
    }
    object PaperDetail : Screen("paper/{id}") {
        fun createRoute(id: Int) = "paper/$id"
    }

    /**
     * One route serves both adding and editing: addRoute leaves editId out, and editRoute(5) gives
     * paper-edit?editId=5.
     */
    object PaperEdit : Screen("paper-edit?editId={editId}") {
        fun addRoute() = "paper-edit"
        fun editRoute(id: Int) = "paper-edit?editId=$id"
    }

    object Calendar : Screen("calendar")
    object EventDetail : Screen("event/{id}") { fun createRoute(id: Int) = "event/$id" }

    object OssUpload : Screen("oss-upload")
    object SciAiHub : Screen("sci-ai-hub")
    object AIAssistant : Screen("ai-assistant")
    object LiteratureAssistant : Screen("literature-assistant")
    object Wenxian : Screen("wenxian") // 文献库
}
