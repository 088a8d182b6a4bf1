/*
 * STAND-IN for the lab server (see StubServer.kt): LabRec calls (API.md §2.14), envelope F
 * (`{ok:true, …}` / `{ok:false, error}`). Experiments → sub-experiments → files, kept in memory with
 * their bytes (served back under `labrec/media/…`), shares of sub-experiments and file discussions.
 * Every member sees every experiment; only its owner (or staff) changes it.
 */
package stubs.server

import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import okhttp3.MultipartReader
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

class LrExpRec(val id: Int, val owner: Int, var title: String, var start: String, var end: String, var summary: String, var fmt: String)
class LrSubRec(val id: Int, val exp: Int, var title: String, var date: String, var summary: String, var fmt: String, val shares: MutableSet<Int> = linkedSetOf())
class LrFileRec(val id: Int, val sub: Int, val name: String, val mime: String, val bytes: ByteArray, var caption: String, val created: String) {
    val ext get() = name.substringAfterLast('.', "").lowercase()
    val kind get() = when {
        mime.startsWith("image/") || ext in setOf("jpg", "jpeg", "png", "gif", "webp", "heic") -> "image"
        ext == "pdf" -> "pdf"
        ext in setOf("doc", "docx", "xls", "xlsx", "ppt", "pptx", "txt", "md", "csv") -> "doc"
        else -> "other"
    }
}
class LrCommentRec(val id: Int, val file: Int, val parent: Int?, val author: Int, var body: String, val created: String, var deleted: Boolean = false)

/** The LabRec area's stored data. */
class LabRecData {
    private var nextId = 100
    fun newId() = ++nextId

    val exps = mutableListOf(
        LrExpRec(1, 2, "HEK293 转染效率对比", "2026-12-01", "2026-12-20", "比较两种转染试剂在 HEK293 中的效率。", "md"),
        LrExpRec(2, 1, "小鼠旷场行为学", "2026-12-05", "2026-12-25", "C57 小鼠旷场实验记录。", "md"),
    )
    val subs = mutableListOf(
        LrSubRec(1, 1, "第一次转染", "2026-12-02", "Lipo3000 与 PEI 各三孔。", "md", linkedSetOf(1)),
        LrSubRec(2, 2, "第一天旷场", "2026-12-06", "", "md"),
    )
    val files = mutableListOf(
        LrFileRec(1, 1, "转染方案.pdf", "application/pdf", samplePdf("Transfection protocol"), "转染操作方案", "2026-12-02T10:00:00+08:00"),
        LrFileRec(2, 1, "荧光照片.png", "image/png", PNG_1PX, "24h 荧光", "2026-12-03T15:30:00+08:00"),
        LrFileRec(3, 2, "轨迹图.png", "image/png", PNG_1PX, "小鼠 1 号轨迹", "2026-12-06T11:00:00+08:00"),
    )
    val comments = mutableListOf(LrCommentRec(1, 1, null, 1, "试剂用量写清楚一些。", "2026-12-03T09:00:00+08:00"))

    /** Largest file a member may upload, in bytes. */
    val maxFile = 20L * 1024 * 1024

    companion object {
        /** A 1×1 PNG. */
        val PNG_1PX: ByteArray = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==")

        /** A real one-page PDF showing [text], its cross-reference offsets computed. */
        fun samplePdf(text: String): ByteArray {
            val stream = "BT /F1 18 Tf 40 100 Td ($text) Tj ET"
            val objs = listOf(
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 200] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length ${stream.length} >>\nstream\n$stream\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
            )
            return pdfOf(objs)
        }
    }
}

internal fun StubServer.labrecRoutes() {
    val lr = db.labrec
    val api = "labrec/api/"

    fun now() = OffsetDateTime.now(ZoneOffset.ofHours(8)).withNano(0).toString()
    fun name(u: User) = u.lastName + u.firstName
    fun userJson(id: Int, n: Int? = null) = db.users.firstOrNull { it.id == id }
        ?.let { mapOf("id" to it.id, "name" to name(it), "avatar" to null, "n" to n) }
    fun okJson(vararg pairs: Pair<String, Any?>) = json(200, mapOf("ok" to true) + pairs)
    fun err(status: Int, msg: String) = json(status, mapOf("ok" to false, "error" to msg))

    fun expOf(s: LrSubRec) = lr.exps.first { it.id == s.exp }
    fun subOf(f: LrFileRec) = lr.subs.first { it.id == f.sub }
    fun canEdit(u: User, e: LrExpRec) = e.owner == u.id || u.staff
    fun media(f: LrFileRec, v: String) = "media/${f.id}/$v/"

    fun fileJson(f: LrFileRec, u: User): Map<String, Any?> {
        val s = subOf(f); val e = expOf(s)
        val img = f.kind == "image"
        return mapOf(
            "id" to f.id, "sub" to f.sub, "kind" to f.kind, "name" to f.name, "ext" to f.ext, "size" to f.bytes.size.toLong(),
            "caption" to f.caption, "width" to null, "height" to null, "created" to f.created,
            "thumb" to media(f, "orig").takeIf { img }, "view" to media(f, "orig").takeIf { img }, "orig" to media(f, "orig"),
            "pdf" to media(f, "orig").takeIf { f.kind == "pdf" }, "conv" to null,
            "comments" to lr.comments.count { it.file == f.id && !it.deleted },
            "path" to mapOf("exp" to e.title, "exp_id" to e.id, "sub" to s.title, "owner" to userJson(e.owner)?.get("name"),
                "start" to e.start, "end" to e.end),
            "can_edit" to canEdit(u, e),
        )
    }

    fun subJson(s: LrSubRec, u: User): Map<String, Any?> {
        val e = expOf(s)
        return mapOf(
            "id" to s.id, "experiment" to s.exp, "title" to s.title, "date" to s.date, "summary" to s.summary,
            "summary_fmt" to s.fmt, "files" to lr.files.filter { it.sub == s.id }.map { fileJson(it, u) },
            "shares" to s.shares.mapNotNull { userJson(it) },
            "exp" to mapOf("id" to e.id, "title" to e.title, "start" to e.start, "end" to e.end, "owner" to userJson(e.owner)),
            "can_edit" to canEdit(u, e),
        )
    }

    fun expJson(e: LrExpRec, u: User, withSubs: Boolean): Map<String, Any?> {
        val subs = lr.subs.filter { it.exp == e.id }
        val files = lr.files.filter { f -> subs.any { it.id == f.sub } }
        return mapOf(
            "id" to e.id, "title" to e.title, "start" to e.start, "end" to e.end, "summary" to e.summary,
            "summary_fmt" to e.fmt, "owner" to userJson(e.owner), "mine" to (e.owner == u.id),
            "n_subs" to subs.size, "n_files" to files.size,
            "covers" to files.filter { it.kind == "image" }.take(3).map { media(it, "orig") },
            "subs" to if (withSubs) subs.map { subJson(it, u) } else null,
        )
    }

    /** `mine`, `all`, or a member's id. */
    fun ownerMatches(owner: String?, e: LrExpRec, u: User) = when (owner) {
        null, "", "all" -> true
        "mine" -> e.owner == u.id
        else -> e.owner.toString() == owner
    }

    fun has(text: String, q: String) = text.contains(q, ignoreCase = true)

    fun expMatches(e: LrExpRec, q: String) = has(e.title, q) || has(e.summary, q) ||
        lr.subs.filter { it.exp == e.id }.any { s ->
            has(s.title, q) || has(s.summary, q) || lr.files.any { it.sub == s.id && (has(it.caption, q) || has(it.name, q)) }
        }

    fun dateOf(v: String?) = v?.take(10)?.takeIf { runCatching { LocalDate.parse(it) }.isSuccess }

    route("GET", api + "state/") {
        val owners = lr.exps.groupBy { it.owner }.mapNotNull { (id, l) -> userJson(id, l.size) }
        okJson("me" to userJson(user.id), "is_su" to user.staff, "members" to db.users.map { userJson(it.id) },
            "owners" to owners, "max_file" to lr.maxFile, "shared_count" to lr.subs.count { user.id in it.shares })
    }

    route("GET", api + "exps/") {
        val q = query("q")?.trim().orEmpty()
        val list = lr.exps.filter { ownerMatches(query("owner"), it, user) && (q.isEmpty() || expMatches(it, q)) }
            .sortedByDescending { it.start }
        okJson("experiments" to list.map { expJson(it, user, false) })
    }

    route("POST", api + "exps/") {
        val title = str("title")?.trim().orEmpty()
        val start = dateOf(str("start")) ?: LocalDate.now().toString()
        val end = dateOf(str("end")) ?: start
        when {
            title.isEmpty() -> err(400, "请填写实验主题")
            end < start -> err(400, "结束日期不能早于开始日期")
            else -> {
                val e = LrExpRec(lr.newId(), user.id, title, start, end, str("summary").orEmpty(), str("summary_fmt") ?: "md")
                lr.exps += e
                okJson("experiment" to expJson(e, user, true))
            }
        }
    }

    route("GET", api + "exps/{id}/") {
        val e = lr.exps.firstOrNull { it.id.toString() == param("id") } ?: return@route err(404, "实验不存在")
        okJson("experiment" to expJson(e, user, true))
    }

    route("PATCH", api + "exps/{id}/") {
        val e = lr.exps.firstOrNull { it.id.toString() == param("id") } ?: return@route err(404, "实验不存在")
        if (!canEdit(user, e)) return@route err(403, "没有权限")
        str("title")?.trim()?.let { if (it.isEmpty()) return@route err(400, "请填写实验主题") else e.title = it }
        dateOf(str("start"))?.let { e.start = it }
        dateOf(str("end"))?.let { e.end = it }
        str("summary")?.let { e.summary = it }
        str("summary_fmt")?.let { e.fmt = it }
        okJson("experiment" to expJson(e, user, true))
    }

    route("DELETE", api + "exps/{id}/") {
        val e = lr.exps.firstOrNull { it.id.toString() == param("id") } ?: return@route err(404, "实验不存在")
        if (!canEdit(user, e)) return@route err(403, "没有权限")
        val subIds = lr.subs.filter { it.exp == e.id }.map { it.id }
        val fileIds = lr.files.filter { it.sub in subIds }.map { it.id }
        lr.comments.removeAll { it.file in fileIds }
        lr.files.removeAll { it.id in fileIds }
        lr.subs.removeAll { it.id in subIds }
        lr.exps.remove(e)
        okJson()
    }

    route("POST", api + "exps/{id}/subs/") {
        val e = lr.exps.firstOrNull { it.id.toString() == param("id") } ?: return@route err(404, "实验不存在")
        if (!canEdit(user, e)) return@route err(403, "没有权限")
        val title = str("title")?.trim().orEmpty()
        if (title.isEmpty()) return@route err(400, "请填写子实验名称")
        val s = LrSubRec(lr.newId(), e.id, title, dateOf(str("date")) ?: LocalDate.now().toString(), str("summary").orEmpty(), str("summary_fmt") ?: "md")
        lr.subs += s
        okJson("sub" to subJson(s, user))
    }

    route("GET", api + "subs/{id}/") {
        val s = lr.subs.firstOrNull { it.id.toString() == param("id") } ?: return@route err(404, "子实验不存在")
        okJson("sub" to subJson(s, user))
    }

    route("PATCH", api + "subs/{id}/") {
        val s = lr.subs.firstOrNull { it.id.toString() == param("id") } ?: return@route err(404, "子实验不存在")
        if (!canEdit(user, expOf(s))) return@route err(403, "没有权限")
        str("title")?.trim()?.let { if (it.isEmpty()) return@route err(400, "请填写子实验名称") else s.title = it }
        dateOf(str("date"))?.let { s.date = it }
        str("summary")?.let { s.summary = it }
        str("summary_fmt")?.let { s.fmt = it }
        okJson("sub" to subJson(s, user))
    }

    route("DELETE", api + "subs/{id}/") {
        val s = lr.subs.firstOrNull { it.id.toString() == param("id") } ?: return@route err(404, "子实验不存在")
        if (!canEdit(user, expOf(s))) return@route err(403, "没有权限")
        val fileIds = lr.files.filter { it.sub == s.id }.map { it.id }
        lr.comments.removeAll { it.file in fileIds }
        lr.files.removeAll { it.id in fileIds }
        lr.subs.remove(s)
        okJson()
    }

    route("POST", api + "subs/{id}/shares/") {
        val s = lr.subs.firstOrNull { it.id.toString() == param("id") } ?: return@route err(404, "子实验不存在")
        if (!canEdit(user, expOf(s))) return@route err(403, "没有权限")
        val ids = body.getAsJsonArray("users")?.map { it.asInt }.orEmpty()
        if (ids.any { id -> db.users.none { it.id == id } }) return@route err(400, "成员不存在")
        s.shares += ids.filter { it != expOf(s).owner }
        okJson("shares" to s.shares.mapNotNull { userJson(it) })
    }

    route("DELETE", api + "subs/{id}/shares/") {
        val s = lr.subs.firstOrNull { it.id.toString() == param("id") } ?: return@route err(404, "子实验不存在")
        if (!canEdit(user, expOf(s))) return@route err(403, "没有权限")
        body.get("user")?.asInt?.let { s.shares.remove(it) }
        okJson("shares" to s.shares.mapNotNull { userJson(it) })
    }

    route("GET", api + "shared/") {
        okJson("subs" to lr.subs.filter { user.id in it.shares }.map { subJson(it, user) })
    }

    // multipart: parts `files` (one or more) and `captions` (a JSON list, one caption per file)
    route("POST", api + "subs/{id}/files/") {
        val s = lr.subs.firstOrNull { it.id.toString() == param("id") } ?: return@route err(404, "子实验不存在")
        if (!canEdit(user, expOf(s))) return@route err(403, "没有权限")
        val boundary = req.getHeader("Content-Type")?.substringAfter("boundary=", "")?.trim('"')
        if (boundary.isNullOrEmpty()) return@route err(400, "需要 multipart 表单")
        val uploads = mutableListOf<Triple<String, String, ByteArray>>()
        var captions = emptyList<String>()
        MultipartReader(Buffer().write(req.body.clone().readByteArray()), boundary).use { r ->
            while (true) {
                val part = r.nextPart() ?: break
                val cd = part.headers["Content-Disposition"].orEmpty()
                val field = Regex("name=\"([^\"]*)\"").find(cd)?.groupValues?.get(1)
                val bytes = part.body.readByteArray()
                when (field) {
                    "files" -> uploads += Triple(Regex("filename=\"([^\"]*)\"").find(cd)?.groupValues?.get(1) ?: "file",
                        part.headers["Content-Type"] ?: "application/octet-stream", bytes)
                    "captions" -> captions = runCatching { gson.fromJson(String(bytes), Array<String>::class.java).toList() }.getOrDefault(emptyList())
                }
            }
        }
        if (uploads.isEmpty()) return@route err(400, "没有文件")
        val results = uploads.mapIndexed { i, (name, mime, bytes) ->
            when {
                bytes.isEmpty() -> mapOf("ok" to false, "error" to "$name：文件为空")
                bytes.size > lr.maxFile -> mapOf("ok" to false, "error" to "$name：文件太大")
                else -> {
                    val f = LrFileRec(lr.newId(), s.id, name, mime, bytes, captions.getOrNull(i).orEmpty(), now())
                    lr.files += f
                    mapOf("ok" to true, "file" to fileJson(f, user))
                }
            }
        }
        okJson("results" to results)
    }

    route("GET", api + "files/") {
        val q = query("q")?.trim().orEmpty()
        val exp = query("exp")?.toIntOrNull()
        val kind = query("kind").orEmpty()
        val list = lr.files.filter { f ->
            val s = subOf(f); val e = expOf(s)
            ownerMatches(query("owner"), e, user) && (exp == null || e.id == exp) && (kind.isEmpty() || f.kind == kind) &&
                (q.isEmpty() || has(f.caption, q) || has(f.name, q) || has(s.title, q) || has(e.title, q))
        }.sortedByDescending { it.created }
        okJson("files" to list.map { fileJson(it, user) })
    }

    route("GET", api + "files/{id}/") {
        val f = lr.files.firstOrNull { it.id.toString() == param("id") } ?: return@route err(404, "文件不存在")
        okJson("file" to fileJson(f, user))
    }

    route("PATCH", api + "files/{id}/") {
        val f = lr.files.firstOrNull { it.id.toString() == param("id") } ?: return@route err(404, "文件不存在")
        if (!canEdit(user, expOf(subOf(f)))) return@route err(403, "没有权限")
        str("caption")?.let { f.caption = it.trim() }
        okJson("file" to fileJson(f, user))
    }

    route("DELETE", api + "files/{id}/") {
        val f = lr.files.firstOrNull { it.id.toString() == param("id") } ?: return@route err(404, "文件不存在")
        if (!canEdit(user, expOf(subOf(f)))) return@route err(403, "没有权限")
        lr.comments.removeAll { it.file == f.id }
        lr.files.remove(f)
        okJson()
    }

    fun commentJson(c: LrCommentRec, u: User) = mapOf(
        "id" to c.id, "parent" to c.parent, "author" to userJson(c.author), "body" to if (c.deleted) "（已删除）" else c.body,
        "deleted" to c.deleted, "created" to c.created, "mine" to (c.author == u.id), "can_delete" to (c.author == u.id || u.staff),
    )

    route("GET", api + "files/{id}/comments/") {
        val f = lr.files.firstOrNull { it.id.toString() == param("id") } ?: return@route err(404, "文件不存在")
        okJson("comments" to lr.comments.filter { it.file == f.id }.sortedBy { it.id }.map { commentJson(it, user) })
    }

    route("POST", api + "files/{id}/comments/") {
        val f = lr.files.firstOrNull { it.id.toString() == param("id") } ?: return@route err(404, "文件不存在")
        val text = str("body")?.trim().orEmpty()
        if (text.isEmpty()) return@route err(400, "请输入内容")
        val parent = body.get("parent")?.takeIf { !it.isJsonNull }?.asInt
        // a reply to a reply hangs under the same top-level comment
        val top = parent?.let { p -> lr.comments.firstOrNull { it.id == p && it.file == f.id } ?: return@route err(400, "回复的评论不存在") }
        val c = LrCommentRec(lr.newId(), f.id, top?.let { it.parent ?: it.id }, user.id, text, now())
        lr.comments += c
        okJson("comment" to commentJson(c, user))
    }

    // a comment with replies stays as "deleted" so the replies keep their place
    route("DELETE", api + "comments/{id}/") {
        val c = lr.comments.firstOrNull { it.id.toString() == param("id") } ?: return@route err(404, "评论不存在")
        if (c.author != user.id && !user.staff) return@route err(403, "没有权限")
        if (lr.comments.any { it.parent == c.id }) c.deleted = true else lr.comments.remove(c)
        okJson()
    }

    // downloads: the stored bytes (`api/v1/labrec/media/<id>/<variant>/`)
    route("GET", "labrec/media/{id}/{v}/") {
        val f = lr.files.firstOrNull { it.id.toString() == param("id") } ?: return@route err(404, "文件不存在")
        MockResponse().setResponseCode(200).setHeader("Content-Type", f.mime).setBody(Buffer().write(f.bytes))
    }
}

/** A PDF file of the objects [objs] (numbered from 1, the first the catalog), its cross-reference offsets computed. */
internal fun pdfOf(objs: List<String>): ByteArray {
    val sb = StringBuilder("%PDF-1.4\n")
    val offsets = objs.mapIndexed { i, o -> sb.length.also { sb.append("${i + 1} 0 obj\n$o\nendobj\n") } }
    val xref = sb.length
    sb.append("xref\n0 ${objs.size + 1}\n0000000000 65535 f \n")
    offsets.forEach { sb.append("%010d 00000 n \n".format(it)) }
    sb.append("trailer\n<< /Size ${objs.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
    return sb.toString().toByteArray(Charsets.ISO_8859_1)
}
