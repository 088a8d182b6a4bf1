/*
 * Holds the navigation route patterns for the board screens and builds concrete routes from ids
 * and paths. forPath maps a site path onto one of these routes and falls back to a web route when
 * the path matches none of them.
 */
package cn.belmedex.mtclab.ui.screens.bbs

import android.net.Uri

object BbsRoutes {
    const val HOME: String = "bbs"
    const val DRAFTS: String = "bbs-drafts"
    const val POST: String = "bbs-post/{id}"
    const val USER: String = "bbs-user/{uid}"
    const val COMPOSE: String = "bbs-compose?id={id}&kind={kind}"
    const val WEB: String = "bbs-web?path={path}"

    fun post(id: Int): String = "bbs-post/$id"
    fun user(uid: Int): String = "bbs-user/$uid"
    fun compose(id: Int = 0, kind: String = "share"): String = "bbs-compose?id=$id&kind=$kind"
    fun web(path: String): String = "bbs-web?path=${Uri.encode(path)}"

    /**
     * Checks run in order: post id, user id, board home (null or blank also counts as home),
     * drafts, new post, then web. For example, /bbs/p/42?x gives bbs-post/42, but /bbs/p/abc
     * matches no pattern and goes to web.
     */
    fun forPath(path: String?): String {
        val path = path ?: ""
        Regex("^/bbs/p/(\\d+)/?(?:[?#].*)?$").find(path)?.let { return post(it.groupValues[1].toInt()) }
        Regex("^/bbs/u/(\\d+)/?(?:[?#].*)?$").find(path)?.let { return user(it.groupValues[1].toInt()) }
        if (path.isBlank() || path.matches(Regex("^/bbs/?(?:[?#].*)?$"))) return HOME
        if (path.startsWith("/bbs/drafts")) return DRAFTS
        if (path.matches(Regex("^/bbs/new/?$"))) return compose(0, "share")
        return web(path)
    }
}
