/*
 * STAND-IN for the lab server (see StubServer.kt): experiments and their themes, comments and replies,
 * tasks, the team (members and papers), the paper library (`sci-hub/`, with `fetch-info/` looking a
 * paper up by DOI or title among the papers it knows) and `upload/oss/` (bytes kept in memory and
 * served back from the URL it answers), API.md §2.6-§2.8, §2.10, §2.11. Envelope A throughout.
 */
package stubs.server

import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeParseException
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

class LabTheme(val id: Int, val name: String, val isActive: Boolean = true, val status: String = "ongoing") {
    fun json() = mapOf("id" to id, "name" to name, "is_active" to isActive, "status" to status)
}

class LabReply(val id: Int, val user: Int, val content: String, val createdAt: String)

class LabComment(
    val id: Int, val teacher: Int, val content: String, val createdAt: String, val type: String,
    val replies: MutableList<LabReply> = mutableListOf(),
)

class LabExperiment(
    val id: Int, var title: String, var body: String, val author: Int, val theme: Int?, val created: String,
    val files: List<Pair<String, String>> = emptyList(), val comments: MutableList<LabComment> = mutableListOf(),
)

class LabTask(
    val id: Int, val owner: Int, var title: String, var body: String, var state: Int = 0,
    var endTime: String? = null, var result: String? = null, val created: String,
)

class LabStudent(val id: Int, val name: String, val grade: String, val bio: String)

class LabEssay(
    val id: Int, val title: String, val authors: String, val journal: String, val doi: String,
    val pubDate: String, val section: String, val top: Boolean,
)

class LabPaper(
    val id: Int, var title: String, var doi: String, var journal: String, var pubData: String,
    var body: String, var link: String, val author: Int, val created: String,
)

class LabUpload(val id: Int, val folder: String, val filename: String, val mime: String, val bytes: ByteArray)

/** The Lab area's stored data. */
class LabData {
    private var nextId = 100
    fun newId() = ++nextId

    /** People who are not app accounts (teachers who comment on experiments). */
    val people = mapOf(3 to ("wangjian" to "王建国"))

    val themes = mutableListOf(
        LabTheme(1, "细胞转染"), LabTheme(2, "类器官培养"), LabTheme(3, "蛋白纯化", isActive = false, status = "closed"),
    )

    val experiments = mutableListOf(
        LabExperiment(1, "HEK293 转染效率对比", "比较 PEI 与脂质体两种转染方法在 HEK293 中的效率。", 2, 1,
            "2026-12-15T11:05:00+08:00", files = listOf("transfection.xlsx" to "media/exp/transfection.xlsx")),
        LabExperiment(2, "肠道类器官传代记录", "第 5 代类器官，基质胶比例 1:1，传代后第 3 天出芽。", 1, 2,
            "2026-12-12T15:30:00+08:00",
            comments = mutableListOf(LabComment(1, 3, "出芽率请附上统计图。", "2026-12-13T09:00:00+08:00", "suggestion"))),
        LabExperiment(3, "GFP 融合蛋白表达", "IPTG 0.5 mM 诱导 16 h，上清中可见目的条带。", 1, 3, "2026-12-08T10:00:00+08:00"),
    )

    val tasks = mutableListOf(
        LabTask(1, 1, "整理本月试剂库存", "清点 4 ℃ 与 -20 ℃ 冰箱中的试剂并更新表格。", endTime = "2026-12-20",
            created = "2026-12-14T18:40:00+08:00"),
        LabTask(2, 1, "提交组会汇报 PPT", "周五组会前发到群里。", state = 1, endTime = "2026-12-11", result = "已提交",
            created = "2026-12-09T09:00:00+08:00"),
        LabTask(3, 2, "校准移液枪", "三支 P200 送检。", created = "2026-12-10T09:00:00+08:00"),
    )

    val students = mutableListOf(
        LabStudent(1, "陈晓", "2023 级博士", "研究方向：肠道类器官与单细胞测序。"),
        LabStudent(2, "刘洋", "2024 级硕士", "研究方向：蛋白质工程。"),
    )

    val essays = mutableListOf(
        LabEssay(1, "Organoid models of intestinal regeneration", "陈晓, 张伟", "Nature Cell Biology",
            "10.1038/s41556-025-0001-x", "2025-06-01", "journal", top = true),
        LabEssay(2, "A fast protein purification workflow", "刘洋, 张伟", "Protein Science",
            "10.1002/pro.5001", "2025-03-15", "journal", top = false),
    )

    val papers = mutableListOf(
        LabPaper(1, "CRISPR screening in organoids", "10.1016/j.cell.2024.01.001", "Cell", "2024-01-18",
            "Genome-wide CRISPR screens in human intestinal organoids.", "", 2, "2026-12-13T08:15:00+08:00"),
        LabPaper(2, "Single-cell atlas of the human gut", "10.1038/s41586-023-05915-x", "Nature", "2023-04-12",
            "An atlas of 400,000 cells from the human intestine.", "", 1, "2026-12-11T10:00:00+08:00"),
    )

    /** Papers the lookup knows without them being in the library (as a DOI registry would). */
    val registry = mutableListOf(
        LabPaper(0, "Spatial transcriptomics of developing organoids", "10.1126/science.abc1234", "Science",
            "2025-02-20", "Spatial maps of gene expression across organoid development.", "", 0, ""),
    )

    val uploads = mutableListOf<LabUpload>()
}

internal fun StubServer.labRoutes() {
    val lab = db.lab
    fun now() = OffsetDateTime.now(ZoneOffset.ofHours(8)).withNano(0).toString()
    fun basic(id: Int): Map<String, Any?> {
        val u = db.users.firstOrNull { it.id == id }
        val (username, name) = u?.let { it.username to it.lastName + it.firstName } ?: lab.people[id] ?: ("user$id" to "")
        return mapOf("id" to id, "username" to username, "display_name" to name)
    }
    fun nameOf(id: Int) = basic(id)["display_name"] as String
    fun Call.pageOf(items: List<Any?>): List<Any?> {
        val page = (query("page")?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val size = (query("page_size")?.toIntOrNull() ?: 20).coerceIn(1, 100)
        return items.drop((page - 1) * size).take(size)
    }
    fun Call.id() = param("id").toIntOrNull() ?: -1
    fun notFound() = fail(404, "not_found", "记录不存在")

    // ---- experiments ----
    fun Call.expJson(e: LabExperiment, me: User, detail: Boolean): Map<String, Any?> {
        val theme = lab.themes.firstOrNull { it.id == e.theme }
        return mapOf(
            "id" to e.id, "title" to e.title, "body" to e.body, "author" to basic(e.author), "author_name" to nameOf(e.author),
            "theme" to theme?.json(), "theme_name" to theme?.name, "created" to e.created,
            "file_count" to e.files.size, "comment_count" to e.comments.size, "can_edit" to (e.author == me.id),
            "files" to if (!detail) null else e.files.mapIndexed { i, (name, path) ->
                mapOf("id" to i + 1, "file" to req.requestUrl!!.resolve("/workstation/$path").toString(), "file_name" to name, "uploaded_at" to e.created)
            },
            "comments" to if (!detail) null else e.comments.map { c ->
                mapOf("id" to c.id, "teacher" to basic(c.teacher), "content" to c.content, "created_at" to c.createdAt,
                    "comment_type" to c.type, "comment_type_display" to if (c.type == "suggestion") "建议" else "评价",
                    "replies" to c.replies.map { r ->
                        mapOf("id" to r.id, "user" to basic(r.user), "content" to r.content, "created_at" to r.createdAt)
                    })
            },
        )
    }

    route("GET", "experiment-themes/") {
        val active = query("is_active")?.toBooleanStrictOrNull()
        val status = query("status")
        ok(pageOf(lab.themes.filter { (active == null || it.isActive == active) && (status == null || it.status == status) }
            .map { it.json() }))
    }

    route("GET", "experiments/") {
        val theme = query("theme")?.toIntOrNull()
        val author = query("author")?.toIntOrNull()
        ok(pageOf(lab.experiments.filter { (theme == null || it.theme == theme) && (author == null || it.author == author) }
            .sortedByDescending { it.created }.map { e -> expJson(e, user, false) }))
    }

    route("GET", "experiments/my_experiments/") {
        ok(pageOf(lab.experiments.filter { it.author == user.id }.sortedByDescending { it.created }.map { e -> expJson(e, user, false) }))
    }

    route("GET", "experiments/{id}/") {
        val e = lab.experiments.firstOrNull { it.id == id() } ?: return@route notFound()
        ok(expJson(e, user, true))
    }

    route("PUT", "experiments/{id}/") {
        val e = lab.experiments.firstOrNull { it.id == id() } ?: return@route notFound()
        if (e.author != user.id) return@route fail(403, "forbidden", "只能编辑自己的实验")
        val title = str("title")?.trim().orEmpty()
        if (title.isEmpty()) return@route fail(400, "invalid", "标题不能为空")
        e.title = title
        e.body = str("body") ?: e.body
        ok(expJson(e, user, true))
    }

    route("POST", "experiment-comment-replies/") {
        val commentId = body.get("comment")?.takeIf { !it.isJsonNull }?.asInt
        val c = lab.experiments.flatMap { it.comments }.firstOrNull { it.id == commentId } ?: return@route notFound()
        val content = str("content")?.trim().orEmpty()
        if (content.isEmpty()) return@route fail(400, "invalid", "回复内容不能为空")
        val r = LabReply(lab.newId(), user.id, content, now())
        c.replies += r
        ok(mapOf("id" to r.id, "comment" to c.id, "content" to r.content, "created_at" to r.createdAt))
    }

    // ---- tasks: the signed-in user's own; state 0 = open, 1 = done ----
    fun taskJson(t: LabTask) = mapOf("id" to t.id, "title" to t.title, "body" to t.body, "state" to t.state,
        "end_time" to t.endTime, "result" to t.result, "created" to t.created, "can_edit" to true)
    fun Call.myTask() = lab.tasks.firstOrNull { it.id == id() && it.owner == user.id }

    route("GET", "tasks/") {
        val state = query("state")?.toIntOrNull()
        ok(pageOf(lab.tasks.filter { it.owner == user.id && (state == null || it.state == state) }
            .sortedByDescending { it.created }.map(::taskJson)))
    }

    route("GET", "tasks/pending/") {
        ok(pageOf(lab.tasks.filter { it.owner == user.id && it.state == 0 }
            .sortedWith(compareBy(nullsLast()) { it.endTime }).map(::taskJson)))
    }

    route("GET", "tasks/{id}/") { myTask()?.let { ok(taskJson(it)) } ?: notFound() }

    route("PUT", "tasks/{id}/") {
        val t = myTask() ?: return@route notFound()
        val title = str("title")?.trim().orEmpty()
        if (title.isEmpty()) return@route fail(400, "invalid", "任务标题不能为空")
        val end = str("end_time")
        if (end != null && runCatching { LocalDate.parse(end) }.exceptionOrNull() is DateTimeParseException) {
            return@route fail(400, "invalid", "截止日期格式应为 YYYY-MM-DD")
        }
        t.title = title
        t.body = str("body") ?: t.body
        if (end != null) t.endTime = end
        str("result")?.let { t.result = it }
        ok(taskJson(t))
    }

    route("POST", "tasks/{id}/complete/") {
        val t = myTask() ?: return@route notFound()
        if (t.state == 1) return@route fail(400, "already_done", "任务已完成")
        t.state = 1
        str("result")?.takeIf { it.isNotBlank() }?.let { t.result = it }
        ok(taskJson(t))
    }

    route("DELETE", "tasks/{id}/") {
        val t = myTask() ?: return@route notFound()
        lab.tasks.remove(t)
        ok(mapOf("message" to "任务已删除"))
    }

    // ---- team ----
    fun studentJson(s: LabStudent) = mapOf("id" to s.id, "name" to s.name, "grade" to s.grade, "avatar" to null, "bio" to s.bio)

    route("GET", "team-students/") { ok(pageOf(lab.students.map(::studentJson))) }

    route("GET", "team-students/{id}/") { lab.students.firstOrNull { it.id == id() }?.let { ok(studentJson(it)) } ?: notFound() }

    route("GET", "essays/") {
        val q = query("search")?.trim().orEmpty()
        ok(pageOf(lab.essays.filter { q.isEmpty() || it.title.contains(q, true) || it.authors.contains(q, true) }
            .sortedWith(compareByDescending<LabEssay> { it.top }.thenByDescending { it.pubDate })
            .map { mapOf("id" to it.id, "title" to it.title, "authors" to it.authors, "journal" to it.journal,
                "doi" to it.doi, "pub_date" to it.pubDate, "section" to it.section,
                "section_display" to if (it.section == "journal") "期刊论文" else "会议论文", "top" to it.top, "link" to null) }))
    }

    // ---- papers ----
    fun paperJson(p: LabPaper, me: User) = mapOf("id" to p.id, "title" to p.title, "doi" to p.doi, "journal" to p.journal,
        "pub_data" to p.pubData, "link" to p.link, "author" to p.author, "author_name" to nameOf(p.author),
        "created" to p.created, "body" to p.body, "can_edit" to (p.author == me.id || me.staff))

    route("GET", "sci-hub/") {
        val q = query("search")?.trim().orEmpty()
        val author = query("author")?.toIntOrNull()
        val journal = query("journal")
        ok(pageOf(lab.papers.filter {
            (q.isEmpty() || it.title.contains(q, true) || it.doi.contains(q, true) || it.body.contains(q, true)) &&
                (author == null || it.author == author) && (journal == null || it.journal == journal)
        }.sortedByDescending { it.created }.map { paperJson(it, user) }))
    }

    route("GET", "sci-hub/{id}/") { lab.papers.firstOrNull { it.id == id() }?.let { ok(paperJson(it, user)) } ?: notFound() }

    fun Call.savePaper(p: LabPaper?): MockResponse {
        val title = str("title")?.trim().orEmpty()
        if (title.isEmpty()) return fail(400, "invalid", "请填写标题")
        val date = str("pub_data").orEmpty()
        if (runCatching { LocalDate.parse(date) }.isFailure) return fail(400, "invalid", "发表日期格式应为 YYYY-MM-DD")
        val paper = p ?: LabPaper(lab.newId(), "", "", "", "", "", "", user.id, now()).also { lab.papers += it }
        paper.title = title
        paper.doi = str("doi").orEmpty().trim()
        paper.journal = str("journal").orEmpty().trim()
        paper.pubData = date
        paper.body = str("body").orEmpty()
        paper.link = str("link").orEmpty()
        return ok(paperJson(paper, user))
    }

    route("POST", "sci-hub/") { savePaper(null) }

    route("PUT", "sci-hub/{id}/") {
        val p = lab.papers.firstOrNull { it.id == id() } ?: return@route notFound()
        if (p.author != user.id && !user.staff) return@route fail(403, "forbidden", "只能编辑自己添加的论文")
        savePaper(p)
    }

    route("DELETE", "sci-hub/{id}/") {
        val p = lab.papers.firstOrNull { it.id == id() } ?: return@route notFound()
        if (p.author != user.id && !user.staff) return@route fail(403, "forbidden", "只能删除自己添加的论文")
        lab.papers.remove(p)
        ok(mapOf("message" to "论文已删除"))
    }

    // A DOI matches exactly (any case, "https://doi.org/" allowed); a title matches when one contains the other.
    route("POST", "sci-hub/fetch-info/") {
        val q = (str("query") ?: body.entrySet().firstOrNull()?.value?.takeIf { it.isJsonPrimitive }?.asString).orEmpty()
            .trim().removePrefix("https://doi.org/").lowercase()
        if (q.isEmpty()) return@route fail(400, "invalid", "请提供标题或 DOI")
        val known = lab.registry + lab.papers
        val hit = known.firstOrNull { it.doi.isNotEmpty() && it.doi.lowercase() == q }
            ?: known.firstOrNull { q.length >= 4 && (it.title.lowercase().contains(q) || q.contains(it.title.lowercase())) }
        ok(hit?.let { mapOf("title" to it.title, "doi" to it.doi, "journal" to it.journal, "pub_date" to it.pubData, "abstract" to it.body) })
    }

    // ---- OSS: multipart `file` + `folder`; the file is served back from the URL answered ----
    route("POST", "upload/oss/") {
        val boundary = req.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary")
            ?: return@route fail(400, "invalid", "需要 multipart 请求")
        var folder = ""
        var file: Triple<String, String, ByteArray>? = null
        MultipartReader(req.body.clone(), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val cd = part.headers["Content-Disposition"].orEmpty()
                val name = Regex("name=\"([^\"]*)\"").find(cd)?.groupValues?.get(1)
                val filename = Regex("filename=\"([^\"]*)\"").find(cd)?.groupValues?.get(1)
                val bytes = part.body.readByteArray()
                if (name == "folder") folder = String(bytes)
                if (name == "file" && filename != null) {
                    file = Triple(filename, part.headers["Content-Type"] ?: "application/octet-stream", bytes)
                }
            }
        }
        val (filename, mime, bytes) = file ?: return@route fail(400, "invalid", "没有收到文件")
        val cleanFolder = folder.trim().trim('/').ifEmpty { "uploads" }
        if (cleanFolder.split('/').any { it.isBlank() || it == "." || it == ".." }) {
            return@route fail(400, "invalid", "文件夹路径不合法")
        }
        val up = LabUpload(lab.newId(), cleanFolder, filename.substringAfterLast('/'), mime, bytes)
        lab.uploads += up
        ok(mapOf("filename" to up.filename, "url" to ServerPaths.ossUrl(this, up), "size" to bytes.size.toLong()))
    }

    route("GET", "upload/oss/file/{id}/{name}", auth = false) {
        val up = lab.uploads.firstOrNull { it.id == id() } ?: return@route notFound()
        MockResponse().setResponseCode(200).setHeader("Content-Type", up.mime).setBody(Buffer().write(up.bytes))
    }
}

/** Absolute addresses this server hands out. */
private object ServerPaths {
    /** Upload URLs carry the folder in a readable query, the id and name in the path. */
    fun ossUrl(call: Call, up: LabUpload): String = call.req.requestUrl!!.newBuilder()
        .encodedPath("/workstation/api/v1/upload/oss/file/${up.id}/").addPathSegment(up.filename)
        .query(null).addQueryParameter("folder", up.folder).build().toString()
}
