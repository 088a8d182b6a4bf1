/*
 * STAND-IN for the lab server (see StubServer.kt): Calendar calls (API.md §2.9, the ChatApi rows,
 * envelope D: `{ok, event|events|users|me, error}`). Events are kept with their creator and
 * participants; a user sees the events they created or take part in. Times are epoch ms.
 */
package stubs.server

import java.time.LocalDate
import java.time.ZoneId

class CalEventRec(
    val id: Int, val creator: Int, var title: String, var description: String,
    var start: Long, var end: Long, var participants: List<Int>, var completed: Boolean = false,
) {
    fun sees(uid: Int) = uid == creator || uid in participants
    fun canEdit(uid: Int) = sees(uid)
    fun canDelete(uid: Int) = uid == creator
}

/** The Calendar area's stored data. */
class CalendarData {
    val events = mutableListOf<CalEventRec>()
    var nextId = 1

    init {
        // one of its own: tomorrow's 15:00 group meeting, set by zhangwei, with lina
        val at = LocalDate.now().plusDays(1).atTime(15, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        events += CalEventRec(nextId++, 1, "组会", "302 会议室，带上本周数据", at, at + 3_600_000, listOf(2))
    }
}

internal fun StubServer.calendarRoutes() {
    val cal = db.calendar

    fun person(id: Int) = db.users.firstOrNull { it.id == id }
        ?.let { mapOf("id" to it.id, "name" to it.lastName + it.firstName, "avatar" to "") }

    fun eventJson(e: CalEventRec, me: Int) = mapOf(
        "id" to e.id, "title" to e.title, "description" to e.description, "start" to e.start, "end" to e.end,
        "creator" to person(e.creator), "participants" to e.participants.mapNotNull(::person),
        "completed" to e.completed, "can_edit" to e.canEdit(me), "can_delete" to e.canDelete(me),
    )

    fun err(status: Int, text: String) = json(status, mapOf("ok" to false, "error" to text))

    /** Reads title/description/start/end/participants from the body into [e]; an error text if they don't hold. */
    fun Call.fill(e: CalEventRec): String? {
        val title = str("title")?.trim().orEmpty()
        if (title.isEmpty()) return "标题不能为空"
        val start = body.get("start")?.takeIf { !it.isJsonNull }?.asLong ?: return "缺少开始时间"
        val end = body.get("end")?.takeIf { !it.isJsonNull }?.asLong ?: return "缺少结束时间"
        if (end < start) return "结束时间要晚于开始时间"
        val ids = body.getAsJsonArray("participants")?.map { it.asInt }.orEmpty()
        e.title = title
        e.description = str("description")?.trim().orEmpty()
        e.start = start
        e.end = end
        e.participants = ids.distinct().filter { id -> id != e.creator && db.users.any { it.id == id } }
        body.get("completed")?.takeIf { !it.isJsonNull }?.let { e.completed = it.asBoolean }
        return null
    }

    fun Call.visible(): CalEventRec? = cal.events.firstOrNull { it.id == param("id").toIntOrNull() && it.sees(user.id) }

    route("GET", "calendar/events/") {
        val from = query("start")?.toLongOrNull() ?: return@route err(400, "缺少时间范围")
        val to = query("end")?.toLongOrNull() ?: return@route err(400, "缺少时间范围")
        // half-open [from, to): an event overlapping it, or a zero-length one inside it
        val list = cal.events.filter {
            it.sees(user.id) && (it.start < to && it.end > from || it.start == it.end && it.start in from until to)
        }.sortedBy { it.start }
        json(200, mapOf("ok" to true, "events" to list.map { eventJson(it, user.id) }))
    }

    route("GET", "calendar/events/{id}/") {
        val e = visible() ?: return@route err(404, "日程不存在")
        json(200, mapOf("ok" to true, "event" to eventJson(e, user.id)))
    }

    route("GET", "calendar/users/") {
        json(200, mapOf("ok" to true, "me" to user.id, "users" to db.users.mapNotNull { person(it.id) }))
    }

    route("POST", "calendar/events/add/") {
        val e = CalEventRec(cal.nextId, user.id, "", "", 0, 0, emptyList())
        fill(e)?.let { return@route err(400, it) }
        cal.nextId++
        cal.events += e
        json(200, mapOf("ok" to true, "event" to eventJson(e, user.id)))
    }

    route("POST", "calendar/events/{id}/update/") {
        val e = visible() ?: return@route err(404, "日程不存在")
        if (!e.canEdit(user.id)) return@route err(403, "没有权限")
        if (body.has("title")) {
            // checked on a copy, so a refused change leaves the event as it was
            val copy = CalEventRec(e.id, e.creator, e.title, e.description, e.start, e.end, e.participants, e.completed)
            fill(copy)?.let { return@route err(400, it) }
            e.title = copy.title; e.description = copy.description; e.start = copy.start; e.end = copy.end
            e.participants = copy.participants; e.completed = copy.completed
        } else {
            val done = body.get("completed")?.takeIf { !it.isJsonNull } ?: return@route err(400, "没有要修改的内容")
            e.completed = done.asBoolean
        }
        json(200, mapOf("ok" to true, "event" to eventJson(e, user.id)))
    }

    route("POST", "calendar/events/{id}/delete/") {
        val e = visible() ?: return@route err(404, "日程不存在")
        if (!e.canDelete(user.id)) return@route err(403, "只有创建者可以删除")
        cal.events.remove(e)
        json(200, mapOf("ok" to true))
    }
}
