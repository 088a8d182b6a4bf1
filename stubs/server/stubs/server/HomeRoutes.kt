/* STAND-IN for the lab server (see StubServer.kt): what Home asks for on arrival, API.md §2.3-§2.4. */
package stubs.server

internal fun StubServer.homeRoutes() {
    route("GET", "dashboard/stats/") {
        val mine = db.activities.filter { it.author == user.lastName + user.firstName }
        ok(mapOf(
            "articles" to mapOf("total" to db.content.articles.size, "unread" to db.content.articles.count { user.id !in it.readBy }),
            "experiments" to mapOf("total" to mine.count { it.type == "experiment" }),
            "papers" to mapOf("total" to db.activities.count { it.type == "paper" }),
            "tasks" to mapOf("pending" to mine.count { it.type == "task" }, "overdue" to 0),
            "notices" to mapOf("unread" to db.notices.count { it.to == user.id && !it.read }),
            "attendance" to mapOf("last_week_hours" to 0.0, "qualified" to false),
        ))
    }

    route("GET", "dashboard/activities/") {
        val limit = query("limit")?.toIntOrNull() ?: 10
        val offset = query("offset")?.toIntOrNull() ?: 0
        ok(db.activities.sortedByDescending { it.time }.drop(offset).take(limit).map { it.json() })
    }

    // Envelope G: the home cards; nothing read or photographed yet gives empty cards
    route("GET", "dashboard/home/") { ok(mapOf("reading" to null, "lab_photo" to null, "blogs" to emptyList<Any>(), "bbs_hot" to null)) }

    route("GET", "notices/unread_count/") { ok(mapOf("unread_count" to db.notices.count { it.to == user.id && !it.read })) }
}
