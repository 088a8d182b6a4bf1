/* STAND-IN for the lab server (see StubServer.kt): what Home asks for on arrival, API.md §2.3-§2.4. */
package stubs.server

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.time.temporal.IsoFields

/**
 * The Home area's stored data: the weekly lab-report rule. A member's lab reports are the
 * experiments (`db.lab.experiments`) they post in the week, Monday to Sunday, server time.
 */
class HomeData {
    /** Reports each member on the list owes a week. */
    var reportsPerWeek = 1

    /** Who is on the submission list (user ids); staff see everyone's submissions. */
    val reportMembers = mutableSetOf(2)
}

internal fun StubServer.homeRoutes() {
    fun name(u: User) = u.lastName + u.firstName

    /** The lab-report panel (`lab_reports`) for [me], over this week's experiments. */
    fun labReports(me: User): Map<String, Any?> {
        val today = LocalDate.now(ZoneOffset.ofHours(8))
        val start = today.with(DayOfWeek.MONDAY)
        val end = start.plusDays(6)
        val required = db.home.reportsPerWeek
        fun docs(u: User) = db.lab.experiments
            .filter { it.author == u.id && it.created.take(10).let { d -> d >= start.toString() && d <= end.toString() } }
            .sortedByDescending { it.created }
            .map { mapOf("id" to it.id, "title" to it.title, "url" to null, "created" to it.created) }
        fun row(u: User) = docs(u).let { d ->
            mapOf("name" to name(u), "this_week" to d.size, "missing" to (required - d.size).coerceAtLeast(0), "ok" to (d.size >= required))
        }
        val mine = docs(me)
        val members = db.users.filter { it.id in db.home.reportMembers }
        val rows = members.map { u ->
            row(u) + mapOf("grade" to null, "linked" to true, "docs" to docs(u), "me" to (u.id == me.id))
        }
        return mapOf(
            "linked" to (me.staff || me.id in db.home.reportMembers),
            "this_week" to mine.size, "required" to required, "missing" to (required - mine.size).coerceAtLeast(0),
            "total" to db.lab.experiments.count { it.author == me.id },
            "label" to "第 ${today.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR)} 周实验报告",
            "start" to start.toString(), "end" to end.toString(), "days_left" to ChronoUnit.DAYS.between(today, end).toInt(),
            "docs" to mine, "admin" to me.staff, "is_su" to me.staff, "me" to row(me),
            "members" to if (me.staff) rows else null,
            "members_total" to if (me.staff) rows.size else null,
            "submitted" to if (me.staff) rows.count { it["ok"] == true } else null,
            "not_submitted" to if (me.staff) rows.count { it["ok"] != true } else null,
        )
    }

    route("GET", "dashboard/stats/") {
        val mine = db.activities.filter { it.author == user.lastName + user.firstName }
        ok(mapOf(
            "articles" to mapOf("total" to db.content.articles.size, "unread" to db.content.articles.count { user.id !in it.readBy }),
            "experiments" to mapOf("total" to mine.count { it.type == "experiment" }),
            "papers" to mapOf("total" to db.activities.count { it.type == "paper" }),
            "tasks" to mapOf("pending" to mine.count { it.type == "task" }, "overdue" to 0),
            "notices" to mapOf("unread" to db.notices.count { it.to == user.id && !it.read }),
            "attendance" to mapOf("last_week_hours" to 0.0, "qualified" to false),
            "lab_reports" to labReports(user),
        ))
    }

    route("GET", "dashboard/activities/") {
        val limit = query("limit")?.toIntOrNull() ?: 10
        val offset = query("offset")?.toIntOrNull() ?: 0
        ok(db.activities.sortedByDescending { it.time }.drop(offset).take(limit).map { it.json() })
    }

    // Envelope G: the home cards, computed on every call (so `?fresh=1` needs nothing more).
    route("GET", "dashboard/home/") {
        val lr = db.labrec
        val photos = lr.files.filter { it.kind == "image" }
        val photo = photos.maxByOrNull { it.created }?.let { f ->
            val s = lr.subs.first { it.id == f.sub }
            val e = lr.exps.first { it.id == s.exp }
            mapOf("file_id" to f.id, "thumb" to "media/${f.id}/orig/", "caption" to f.caption, "at" to f.created,
                "exp_id" to e.id, "exp_title" to e.title, "sub_id" to s.id, "sub_title" to s.title, "photos_total" to photos.size)
        }
        val blogs = db.content.articles.sortedByDescending { it.created }.take(3).map { a ->
            mapOf("id" to a.id, "title" to a.title, "time" to a.created,
                "author" to db.users.firstOrNull { it.id == a.author }?.let(::name).orEmpty(),
                "category" to db.content.columns.firstOrNull { it.id == a.column }?.title)
        }
        // "reading": the Wenxian paper this user opened last
        val wx = db.wenxian
        val reading = wx.papers.filter { p -> p.opened != null && (p.owner == user.id || wx.shares.any { it.paper == p.id && it.user == user.id }) }
            .maxByOrNull { it.opened!! }?.let { p ->
                mapOf("id" to p.id, "title" to (p.title ?: p.filename), "journal" to p.journal, "year" to p.year?.toIntOrNull(),
                    "page" to p.lastPage, "pages" to p.text.pages.size, "updated" to p.opened,
                    "annotations" to wx.anns.count { it.paper == p.id && it.user == user.id })
            }
        val f = db.forum
        val hot = f.posts.filter { it.status == "published" }
            .map { p -> p to f.replies.count { it.post == p.id && !it.deleted } }.maxByOrNull { it.second }
            ?.let { (p, n) -> mapOf("id" to p.id, "title" to p.title, "replies" to n, "path" to "/bbs/p/${p.id}/") }
        ok(mapOf("reading" to reading, "lab_photo" to photo, "blogs" to blogs, "bbs_hot" to hot))
    }

    route("GET", "notices/unread_count/") { ok(mapOf("unread_count" to db.notices.count { it.to == user.id && !it.read })) }
}
