/*
 * STAND-IN for the lab server (see StubServer.kt): Wenxian calls (API.md §2.16), envelope F
 * (`{ok:true, …}` / `{ok:false, error}`). A per-user PDF library kept in memory with the files' bytes:
 * folders, stars, reading position, annotations, notes with their revisions, the AI chat and its daily
 * question quota. The text of a PDF is read from its (uncompressed) content streams — each line a
 * `x y Td (text) Tj` — and is what titles, box selections, answers and generated notes are built from.
 * The streamed answers pick the paper's sentences that share words with the question: no model.
 */
package stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.concurrent.TimeUnit
import okhttp3.MultipartReader
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

/** One line of a PDF page: its start (x, baseline y, in points), font size and text. */
class WxLine(val x: Float, val y: Float, val size: Float, val text: String)

/** A PDF's pages: size in points and lines of text, read from its bytes. */
class WxPdfText(val w: Float, val h: Float, val pages: List<List<WxLine>>) {
    /** Sentences with their 1-based page. */
    fun sentences(): List<Pair<Int, String>> = pages.flatMapIndexed { i, lines ->
        lines.joinToString(" ") { it.text }.split(Regex("(?<=[.!?。！？])\\s+")).map { it.trim() }
            .filter { it.isNotEmpty() }.map { (i + 1) to it }
    }
}

class WxPaperRec(
    val id: Int, val owner: Int, var title: String?, val filename: String, val authors: List<String>,
    val journal: String?, val year: String?, val doi: String?, var folder: Int?, val tags: List<String>,
    val pdf: ByteArray, val text: WxPdfText, val added: String,
    var starred: Boolean = false, var lastPage: Int = 1, var opened: String? = null,
)
class WxFolderRec(val id: Int, val owner: Int, val name: String)
class WxShareRec(val paper: Int, val user: Int, val role: String, val via: String)
class WxAnnRec(val id: Int, val paper: Int, val user: Int, val page: Int, val kind: String, var color: String,
               val rects: JsonArray, val text: String?, var comment: String?, val created: String)
class WxNoteRev(val title: String, val body: String, val updated: String)
class WxNoteRec(val id: Int, val paper: Int, val user: Int, var title: String, var body: String, val ai: Boolean,
                var updated: String, val revisions: MutableList<WxNoteRev> = mutableListOf())
class WxMsgRec(val id: Int, val paper: Int, val user: Int, val role: String, val content: String,
               val quote: String?, val page: Int?, val deep: Boolean)

/** The Wenxian area's stored data. */
class WenxianData {
    private var nextId = 100
    fun newId() = ++nextId

    /** Questions a user may ask a day, and how many each asked on which day. */
    val dailyQuota = 20
    val asked = mutableMapOf<Pair<Int, LocalDate>, Int>()
    fun left(uid: Int) = dailyQuota - (asked[uid to LocalDate.now()] ?: 0)

    /** Storage each user may fill, in bytes. */
    val storage = 2L * 1024 * 1024 * 1024

    val folders = mutableListOf(WxFolderRec(1, 1, "综述"))
    val papers = mutableListOf(
        paper(1, 1, "crispr_screen.pdf", null, "2026-12-01T09:00:00+08:00", folder = 1, tags = listOf("CRISPR"), pages = listOf(
            listOf("CRISPR screening in intestinal organoids", "L. Chen, W. Zhang, N. Li", "Nature Methods 2021",
                "We present a pooled CRISPR knockout screen in human intestinal organoids.",
                "Organoids were transduced with a genome-wide guide library at low coverage."),
            listOf("Guide abundance was measured by deep sequencing after 14 days.",
                "The screen identified 42 genes required for organoid growth.",
                "TGF-beta pathway knockouts increased organoid size by 35 percent."),
        )).apply { starred = true; lastPage = 2; opened = "2026-12-10T20:00:00+08:00" },
        paper(2, 1, "enzyme_mining.pdf", null, "2026-12-05T14:30:00+08:00", pages = listOf(
            listOf("Deep learning guided enzyme mining from metagenomes", "J. Wang, H. Liu", "Science 2019",
                "A protein language model ranked 10000 candidate enzymes from soil metagenomes.",
                "Top candidates were expressed in E. coli and assayed for activity."),
        )),
        paper(3, 2, "metabolic_model.pdf", null, "2026-12-03T10:00:00+08:00", pages = listOf(
            listOf("Genome scale metabolic models of yeast cell factories", "N. Li", "Cell Systems 2020",
                "We built a genome scale model to predict flux in engineered yeast strains."),
        )),
    )
    val shares = mutableListOf(WxShareRec(3, 1, "annotate", "直接分享"))
    val anns = mutableListOf(
        WxAnnRec(1, 1, 1, 1, "highlight", "green", rects(1, 3), text(1, 1, 3), "核心方法", "2026-12-10T20:10:00+08:00"),
    )
    val notes = mutableListOf(
        WxNoteRec(1, 1, 1, "阅读要点", "- 类器官全基因组筛选 【p.1】", false, "2026-12-10T20:20:00+08:00"),
    )
    val msgs = mutableListOf<WxMsgRec>()

    private fun paper(id: Int, owner: Int, file: String, doi: String?, added: String, folder: Int? = null,
                      tags: List<String> = emptyList(), pages: List<List<String>>): WxPaperRec {
        val bytes = pdf(pages)
        return record(id, owner, file, doi, bytes, readPdf(bytes), added, folder, tags)
    }

    private fun rects(paperId: Int, line: Int): JsonArray {
        val t = papers.first { it.id == paperId }.text
        val l = t.pages[0][line]
        return JsonArray().apply { add(gson.toJsonTree(lineBox(t, l).toList())) }
    }
    private fun text(paperId: Int, page: Int, line: Int) = papers.first { it.id == paperId }.text.pages[page - 1][line].text

    companion object {
        const val W = 400f
        const val H = 560f

        /**
         * A real PDF, one page per item of [pages], each line of text in Helvetica at 12 pt (the first
         * at 16 pt), one `x y Td (text) Tj` a line; cross-reference offsets computed. ASCII text only.
         */
        fun pdf(pages: List<List<String>>): ByteArray {
            val n = pages.size
            val objs = mutableListOf("<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [${(0 until n).joinToString(" ") { "${4 + 2 * it} 0 R" }}] /Count $n >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>")
            pages.forEachIndexed { i, lines ->
                val s = lines.mapIndexed { j, l ->
                    val esc = l.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
                    "BT /F1 ${if (j == 0) 16 else 12} Tf 40 ${(H - 60 - 24 * j).toInt()} Td ($esc) Tj ET"
                }.joinToString("\n")
                objs += "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${W.toInt()} ${H.toInt()}] /Contents ${5 + 2 * i} 0 R " +
                    "/Resources << /Font << /F1 3 0 R >> >> >>"
                objs += "<< /Length ${s.length} >>\nstream\n$s\nendstream"
            }
            return pdfOf(objs)
        }

        /** The pages of a PDF and their lines (`x y Td … (text) Tj` in uncompressed streams); null: not a PDF. */
        fun readPdf(bytes: ByteArray): WxPdfText? {
            val s = String(bytes, Charsets.ISO_8859_1)
            if (!s.startsWith("%PDF-")) return null
            val objs = Regex("(\\d+) 0 obj\\s*([\\s\\S]*?)endobj").findAll(s).associate { it.groupValues[1].toInt() to it.groupValues[2] }
            val box = Regex("/MediaBox\\s*\\[\\s*[\\d.]+\\s+[\\d.]+\\s+([\\d.]+)\\s+([\\d.]+)").find(s)
            val pageObjs = objs.toSortedMap().values.filter { Regex("/Type\\s*/Page\\b(?!s)").containsMatchIn(it) }
            val pages = pageObjs.map { p ->
                val c = Regex("/Contents\\s+(\\d+) 0 R").find(p)?.groupValues?.get(1)?.toInt()
                val stream = c?.let { objs[it] }?.substringAfter("stream", "")?.substringBefore("endstream").orEmpty()
                Regex("/\\w+\\s+([\\d.]+)\\s+Tf\\s+([\\d.]+)\\s+([\\d.]+)\\s+Td\\s*\\(((?:\\\\.|[^\\\\)])*)\\)\\s*Tj").findAll(stream).map {
                    val (size, x, y, t) = it.destructured
                    WxLine(x.toFloat(), y.toFloat(), size.toFloat(), t.replace(Regex("\\\\(.)"), "$1"))
                }.toList()
            }
            return WxPdfText(box?.groupValues?.get(1)?.toFloat() ?: W, box?.groupValues?.get(2)?.toFloat() ?: H, pages)
        }

        /** A line's box on its page as the app draws boxes: [x, y, w, h], fractions of the page, y from the top. */
        fun lineBox(t: WxPdfText, l: WxLine): FloatArray {
            val w = (l.text.length * l.size * 0.5f).coerceAtMost(t.w - l.x)
            return floatArrayOf(l.x / t.w, (t.h - l.y - l.size) / t.h, w / t.w, l.size * 1.25f / t.h)
        }

        /** A paper record from a PDF: its title is the first line of page 1 (else the file name), a year found there, authors from the line after it. */
        fun record(id: Int, owner: Int, file: String, doi: String?, bytes: ByteArray, text: WxPdfText?, added: String,
                   folder: Int? = null, tags: List<String> = emptyList()): WxPaperRec {
            val t = text ?: WxPdfText(W, H, emptyList())
            val first = t.pages.firstOrNull().orEmpty()
            val title = first.firstOrNull()?.text?.takeIf { it.length >= 8 }
                ?: file.substringBeforeLast('.').replace('_', ' ').trim().ifEmpty { null }
            val authors = first.getOrNull(1)?.text?.takeIf { ',' in it }?.split(',')?.map { it.trim() } ?: emptyList()
            val yearLine = first.take(4).firstOrNull { Regex("\\b(19|20)\\d\\d\\b").containsMatchIn(it.text) }?.text
            val year = yearLine?.let { Regex("\\b(19|20)\\d\\d\\b").find(it)?.value }
            val journal = yearLine?.replace(year.orEmpty(), "")?.trim()?.takeIf { it.isNotEmpty() && it != first.firstOrNull()?.text }
            return WxPaperRec(id, owner, title, file, authors, journal, year, doi, folder, tags, bytes, t, added)
        }
    }
}

internal fun StubServer.wenxianRoutes() {
    val wx = db.wenxian
    val base = "wenxian/"

    fun now() = OffsetDateTime.now(ZoneOffset.ofHours(8)).withNano(0).toString()
    fun okJson(vararg pairs: Pair<String, Any?>) = json(200, mapOf("ok" to true) + pairs)
    fun err(status: Int, msg: String) = json(status, mapOf("ok" to false, "error" to msg))
    fun name(uid: Int) = db.users.firstOrNull { it.id == uid }?.let { it.lastName + it.firstName } ?: ""

    fun share(p: WxPaperRec, u: User) = wx.shares.firstOrNull { it.paper == p.id && it.user == u.id }
    fun visible(p: WxPaperRec, u: User) = p.owner == u.id || share(p, u) != null
    fun canAnnotate(p: WxPaperRec, u: User) = p.owner == u.id || share(p, u)?.role in setOf("edit", "annotate")
    fun Call.paperOr404(): WxPaperRec? = wx.papers.firstOrNull { it.id.toString() == param("pid") && visible(it, user) }
    val missing = "论文不存在或没有权限"

    fun paperJson(p: WxPaperRec, u: User): Map<String, Any?> {
        val sh = share(p, u)
        val n = p.text.pages.size
        return mapOf(
            "id" to p.id, "title" to p.title, "filename" to p.filename, "authors" to p.authors, "journal" to p.journal,
            "year" to p.year, "doi" to p.doi, "folder" to p.folder.takeIf { p.owner == u.id }, "tags" to p.tags,
            "starred" to p.starred, "status" to "done",
            "progress" to if (p.opened == null || n == 0) 0.0 else p.lastPage * 100.0 / n,
            "last_page" to p.lastPage, "pages" to n, "size" to p.pdf.size.toLong(), "added" to p.added, "opened" to p.opened,
            "n_ann" to wx.anns.count { it.paper == p.id }, "role" to (sh?.role ?: "owner"),
            "owner_name" to if (sh != null) name(p.owner) else null, "notes_ok" to true, "via" to sh?.via,
        )
    }
    fun annJson(a: WxAnnRec, u: User) = mapOf(
        "id" to a.id, "page" to a.page, "kind" to a.kind, "color" to a.color, "rects" to a.rects, "text" to a.text,
        "comment" to a.comment, "private" to false, "mine" to (a.user == u.id), "author" to name(a.user),
        "n_comments" to 0, "created" to a.created,
    )
    fun noteJson(n: WxNoteRec, u: User) = mapOf(
        "id" to n.id, "title" to n.title, "body" to n.body, "ai" to n.ai, "updated" to n.updated,
        "chars" to n.body.length, "mine" to (n.user == u.id), "author" to name(n.user),
    )

    // ---- library ----
    route("GET", base + "state/") {
        val mine = wx.papers.filter { it.owner == user.id }
        okJson(
            "folders" to wx.folders.filter { it.owner == user.id }.map { f ->
                mapOf("id" to f.id, "parent_id" to null, "name" to f.name, "n" to mine.count { it.folder == f.id })
            },
            "total" to mine.size, "unfiled" to mine.count { it.folder == null }, "starred" to mine.count { it.starred },
            "used" to mine.sumOf { it.pdf.size.toLong() }, "quota" to wx.storage,
            "tags" to mine.flatMap { it.tags }.distinct(),
        )
    }

    route("GET", base + "papers/") {
        val folder = query("folder").orEmpty()
        var list = wx.papers.filter { it.owner == user.id }
        list = when (folder) {
            "" -> list
            "recent" -> list.filter { it.opened != null }
            "starred" -> list.filter { it.starred }
            "unfiled" -> list.filter { it.folder == null }
            else -> list.filter { it.folder?.toString() == folder }
        }
        query("q")?.trim()?.takeIf { it.isNotEmpty() }?.let { q ->
            list = list.filter { p -> listOfNotNull(p.title, p.filename, p.year, p.doi, p.journal, p.authors.joinToString())
                .any { it.contains(q, ignoreCase = true) } }
        }
        when (query("filter")) {
            "unread" -> list = list.filter { it.opened == null }
            "annotated" -> list = list.filter { p -> wx.anns.any { it.paper == p.id } }
        }
        list = when (query("sort")) {
            "opened" -> list.sortedByDescending { it.opened.orEmpty() }
            "year" -> list.sortedByDescending { it.year.orEmpty() }
            "title" -> list.sortedBy { (it.title ?: it.filename).lowercase() }
            else -> if (folder == "recent") list.sortedByDescending { it.opened } else list.sortedByDescending { it.added }
        }
        okJson("papers" to list.map { paperJson(it, user) })
    }

    route("GET", base + "shared/") {
        okJson("papers" to wx.papers.filter { p -> share(p, user) != null }.map { paperJson(it, user) })
    }

    route("GET", base + "papers/{pid}/") {
        val p = paperOr404() ?: return@route err(404, missing)
        okJson("paper" to paperJson(p, user))
    }

    route("PATCH", base + "papers/{pid}/") {
        val p = paperOr404() ?: return@route err(404, missing)
        if (body.has("last_page")) {
            val n = body.get("last_page").asInt
            if (n !in 1..p.text.pages.size.coerceAtLeast(1)) return@route err(400, "页码超出范围")
            p.lastPage = n; p.opened = now()
        }
        if (p.owner != user.id && (body.has("starred") || body.has("folder"))) return@route err(403, "只能整理自己的文献")
        if (body.has("starred")) p.starred = body.get("starred").asBoolean
        if (body.has("folder")) {
            val f = body.get("folder").takeIf { !it.isJsonNull }?.asInt
            if (f != null && wx.folders.none { it.id == f && it.owner == user.id }) return@route err(400, "文件夹不存在")
            p.folder = f
        }
        okJson()
    }

    route("DELETE", base + "papers/{pid}/") {
        val p = paperOr404() ?: return@route err(404, missing)
        if (p.owner != user.id) return@route err(403, "只能删除自己的文献")
        wx.papers.remove(p)
        wx.anns.removeAll { it.paper == p.id }; wx.notes.removeAll { it.paper == p.id }
        wx.msgs.removeAll { it.paper == p.id }; wx.shares.removeAll { it.paper == p.id }
        okJson()
    }

    route("POST", base + "folders/") {
        val n = str("name")?.trim().orEmpty()
        when {
            n.isEmpty() -> err(400, "文件夹名不能为空")
            wx.folders.any { it.owner == user.id && it.name == n } -> err(400, "已有同名文件夹")
            else -> { val f = WxFolderRec(wx.newId(), user.id, n); wx.folders += f; okJson("folder" to mapOf("id" to f.id, "name" to f.name)) }
        }
    }

    // A DOI becomes a paper record made from the DOI itself; its PDF is one page naming it.
    route("POST", base + "import-doi/") {
        val dois = str("dois").orEmpty().split(Regex("[\\s,;]+")).map { it.trim().removePrefix("https://doi.org/") }
            .filter { it.isNotEmpty() }.distinct()
        if (dois.isEmpty()) return@route err(400, "没有 DOI")
        val results = dois.mapIndexed { i, d ->
            when {
                i >= 20 -> mapOf("ok" to false, "error" to "一次最多 20 个")
                !Regex("^10\\.\\d{4,9}/\\S+$").matches(d) -> mapOf("ok" to false, "error" to "不是有效的 DOI：$d")
                wx.papers.any { it.owner == user.id && it.doi.equals(d, true) } -> mapOf("ok" to false, "error" to "已在文库中：$d")
                else -> {
                    val bytes = WenxianData.pdf(listOf(listOf("DOI $d", "Imported by DOI from the group library.")))
                    val p = WenxianData.record(wx.newId(), user.id, d.replace('/', '_') + ".pdf", d, bytes, WenxianData.readPdf(bytes), now())
                    p.title = d
                    wx.papers += p
                    mapOf("ok" to true, "id" to p.id)
                }
            }
        }
        okJson("results" to results)
    }

    // multipart: parts `files` (PDFs) and an optional `folder`
    route("POST", base + "papers/") {
        val boundary = req.getHeader("Content-Type")?.substringAfter("boundary=", "")?.trim('"')
        if (boundary.isNullOrEmpty()) return@route err(400, "需要 multipart 表单")
        val files = mutableListOf<Pair<String, ByteArray>>()
        var folder: Int? = null
        MultipartReader(Buffer().write(req.body.clone().readByteArray()), boundary).use { r ->
            while (true) {
                val part = r.nextPart() ?: break
                val cd = part.headers["Content-Disposition"].orEmpty()
                val bytes = part.body.readByteArray()
                when (Regex("name=\"([^\"]*)\"").find(cd)?.groupValues?.get(1)) {
                    "files" -> files += (Regex("filename=\"([^\"]*)\"").find(cd)?.groupValues?.get(1) ?: "paper.pdf") to bytes
                    "folder" -> folder = String(bytes).trim().toIntOrNull()
                }
            }
        }
        if (files.isEmpty()) return@route err(400, "没有文件")
        if (folder != null && wx.folders.none { it.id == folder && it.owner == user.id }) return@route err(400, "文件夹不存在")
        val results = files.map { (name, bytes) ->
            val text = WenxianData.readPdf(bytes)
            when {
                bytes.isEmpty() -> mapOf("name" to name, "ok" to false, "error" to "文件为空")
                text == null -> mapOf("name" to name, "ok" to false, "error" to "不是 PDF 文件")
                wx.papers.filter { it.owner == user.id }.sumOf { it.pdf.size.toLong() } + bytes.size > wx.storage ->
                    mapOf("name" to name, "ok" to false, "error" to "空间不足")
                else -> {
                    val p = WenxianData.record(wx.newId(), user.id, name, null, bytes, text, now(), folder)
                    wx.papers += p
                    mapOf("name" to name, "ok" to true, "id" to p.id)
                }
            }
        }
        okJson("results" to results)
    }

    route("GET", base + "papers/{pid}/file/") {
        val p = paperOr404() ?: return@route err(404, missing)
        MockResponse().setResponseCode(200).setHeader("Content-Type", "application/pdf").setBody(Buffer().write(p.pdf))
    }

    // ---- annotations ----
    route("GET", base + "papers/{pid}/annotations/") {
        val p = paperOr404() ?: return@route err(404, missing)
        okJson("annotations" to wx.anns.filter { it.paper == p.id }.map { annJson(it, user) })
    }

    route("POST", base + "papers/{pid}/annotations/") {
        val p = paperOr404() ?: return@route err(404, missing)
        if (!canAnnotate(p, user)) return@route err(403, "没有批注权限")
        val kind = str("kind").orEmpty()
        val color = str("color") ?: "yellow"
        val page = body.get("page")?.asInt ?: 0
        val raw = body.get("rects")?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()
        // A flat [x, y, w, h] is one box; otherwise a list of boxes (or of ink strokes)
        val rects = if (raw.size() > 0 && raw[0].isJsonPrimitive) JsonArray().apply { add(raw) } else raw
        when {
            kind !in setOf("highlight", "underline", "strike", "note", "rect", "ink") -> return@route err(400, "未知的批注类型")
            color !in setOf("yellow", "green", "blue", "purple", "red") -> return@route err(400, "未知的颜色")
            page !in 1..p.text.pages.size -> return@route err(400, "页码超出范围")
            rects.size() == 0 -> return@route err(400, "没有位置")
        }
        val a = WxAnnRec(wx.newId(), p.id, user.id, page, kind, color, rects, str("text")?.takeIf { it.isNotBlank() },
            str("comment")?.takeIf { it.isNotBlank() }, now())
        wx.anns += a
        okJson("annotation" to annJson(a, user))
    }

    route("PATCH", base + "papers/{pid}/annotations/{aid}/") {
        val p = paperOr404() ?: return@route err(404, missing)
        val a = wx.anns.firstOrNull { it.paper == p.id && it.id.toString() == param("aid") } ?: return@route err(404, "批注不存在")
        if (a.user != user.id) return@route err(403, "只能修改自己的批注")
        str("color")?.let { if (it !in setOf("yellow", "green", "blue", "purple", "red")) return@route err(400, "未知的颜色"); a.color = it }
        if (body.has("comment")) a.comment = str("comment")?.takeIf { it.isNotBlank() }
        okJson("annotation" to annJson(a, user))
    }

    route("DELETE", base + "papers/{pid}/annotations/{aid}/") {
        val p = paperOr404() ?: return@route err(404, missing)
        val a = wx.anns.firstOrNull { it.paper == p.id && it.id.toString() == param("aid") } ?: return@route err(404, "批注不存在")
        if (a.user != user.id && p.owner != user.id) return@route err(403, "只能删除自己的批注")
        wx.anns.remove(a)
        okJson()
    }

    // The lines of the page that the box [x, y, w, h] (page fractions, y from the top) touches.
    route("POST", base + "papers/{pid}/textbox/") {
        val p = paperOr404() ?: return@route err(404, missing)
        val page = body.get("page")?.asInt ?: 0
        val r = body.get("rect")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asFloat }
        if (page !in 1..p.text.pages.size || r == null || r.size != 4) return@route err(400, "参数不对")
        val hit = p.text.pages[page - 1].map { it to WenxianData.lineBox(p.text, it) }.filter { (_, b) ->
            b[0] < r[0] + r[2] && r[0] < b[0] + b[2] && b[1] < r[1] + r[3] && r[1] < b[1] + b[3]
        }
        okJson("text" to hit.joinToString(" ") { it.first.text }, "rects" to hit.map { it.second.toList() })
    }

    // ---- AI chat (streamed) ----
    route("GET", base + "papers/{pid}/chat/") {
        val p = paperOr404() ?: return@route err(404, missing)
        okJson("messages" to wx.msgs.filter { it.paper == p.id && it.user == user.id }.map {
            mapOf("id" to it.id, "role" to it.role, "content" to it.content, "quote" to it.quote, "page" to it.page, "deep" to it.deep)
        }, "left" to wx.left(user.id))
    }

    route("DELETE", base + "papers/{pid}/chat/") {
        val p = paperOr404() ?: return@route err(404, missing)
        wx.msgs.removeAll { it.paper == p.id && it.user == user.id }
        okJson()
    }

    /** `data: {json}` events, paced as a stream. */
    fun sse(events: List<JsonObject>): MockResponse = MockResponse().setResponseCode(200)
        .setHeader("Content-Type", "text/event-stream; charset=utf-8")
        .setBody(events.joinToString("") { "data: $it\n\n" })
        .throttleBody(50, 100, TimeUnit.MILLISECONDS)
    fun ev(vararg kv: Pair<String, Any>) = JsonObject().apply {
        kv.forEach { (k, v) -> if (v is Number) addProperty(k, v) else if (v is Boolean) addProperty(k, v) else addProperty(k, v.toString()) }
    }
    fun words(s: String) = Regex("[A-Za-z][A-Za-z-]{2,}|\\d+").findAll(s.lowercase()).map { it.value }
        .filter { it !in setOf("the", "and", "for", "with", "was", "were", "are", "this", "that", "from", "what", "how", "why") }.toSet()

    /** The answer: the paper's sentences sharing most words with the question (and quote), with their pages. */
    fun answer(p: WxPaperRec, q: String, quote: String, deep: Boolean): String {
        val want = words("$q $quote")
        val sents = p.text.sentences()
        val scored = sents.map { (pg, s) -> Triple(pg, s, (words(s) intersect want).size) }.filter { it.third > 0 }
            .sortedByDescending { it.third }.take(if (deep) 6 else 3)
        val sb = StringBuilder()
        if (quote.isNotEmpty()) sb.append("> $quote\n\n")
        if (scored.isNotEmpty()) {
            sb.append("论文中与「${q.take(40)}」相关的内容：\n\n")
            scored.sortedBy { it.first }.forEachIndexed { i, (pg, s, _) -> sb.append("${i + 1}. $s 【p.$pg】\n") }
        } else {
            sb.append("论文里没有与「${q.take(40)}」直接对应的句子。全文 ${p.text.pages.size} 页，各页要点：\n\n")
            p.text.pages.forEachIndexed { i, lines ->
                sents.firstOrNull { it.first == i + 1 && it.second != lines.firstOrNull()?.text }?.let { sb.append("- ${it.second} 【p.${i + 1}】\n") }
            }
        }
        return sb.toString().trimEnd()
    }

    fun Call.ask(): MockResponse {
        val p = paperOr404() ?: return err(404, missing)
        val q = str("question")?.trim().orEmpty()
        val quote = str("quote")?.trim().orEmpty()
        val pages = p.text.pages.size
        if (q.isEmpty()) return err(400, "问题不能为空")
        if (wx.left(user.id) <= 0) {
            val m = "今天的提问次数已用完，明天再来"
            return sse(listOf(ev("t" to "err", "d" to m)))
        }
        val key = user.id to LocalDate.now()
        wx.asked[key] = (wx.asked[key] ?: 0) + 1
        val deep = body.get("deep")?.asBoolean == true
        val a = answer(p, q, quote, deep)
        val page = body.get("page")?.takeIf { !it.isJsonNull }?.asInt
        wx.msgs += WxMsgRec(wx.newId(), p.id, user.id, "user", q, quote.ifEmpty { null }, page, deep)
        wx.msgs += WxMsgRec(wx.newId(), p.id, user.id, "assistant", a, null, null, deep)
        val events = mutableListOf(ev("t" to "meta", "left" to wx.left(user.id), "pages" to pages))
        if (deep) events += ev("t" to "think")
        a.chunked(12).forEach { events += ev("t" to "ans", "d" to it) }
        return sse(events)
    }
    route("POST", base + "papers/{pid}/ask/") { ask() }

    // ---- notes ----
    route("GET", base + "papers/{pid}/notes/") {
        val p = paperOr404() ?: return@route err(404, missing)
        okJson("notes" to wx.notes.filter { it.paper == p.id && (it.user == user.id || p.owner == user.id) }.map { noteJson(it, user) })
    }

    route("POST", base + "papers/{pid}/notes/") {
        val p = paperOr404() ?: return@route err(404, missing)
        val t = str("title")?.trim().orEmpty()
        if (t.isEmpty()) return@route err(400, "标题不能为空")
        val n = WxNoteRec(wx.newId(), p.id, user.id, t, str("body").orEmpty(), false, now())
        wx.notes += n
        okJson("note" to noteJson(n, user))
    }

    // A change keeps the note's previous title and body as a revision.
    route("PATCH", base + "papers/{pid}/notes/{nid}/") {
        val p = paperOr404() ?: return@route err(404, missing)
        val n = wx.notes.firstOrNull { it.paper == p.id && it.id.toString() == param("nid") } ?: return@route err(404, "笔记不存在")
        if (n.user != user.id) return@route err(403, "只能修改自己的笔记")
        val t = str("title")?.trim() ?: n.title
        if (t.isEmpty()) return@route err(400, "标题不能为空")
        val b = str("body") ?: n.body
        if (t != n.title || b != n.body) {
            n.revisions += WxNoteRev(n.title, n.body, n.updated)
            n.title = t; n.body = b; n.updated = now()
        }
        okJson("note" to noteJson(n, user))
    }

    route("DELETE", base + "papers/{pid}/notes/{nid}/") {
        val p = paperOr404() ?: return@route err(404, missing)
        val n = wx.notes.firstOrNull { it.paper == p.id && it.id.toString() == param("nid") } ?: return@route err(404, "笔记不存在")
        if (n.user != user.id) return@route err(403, "只能删除自己的笔记")
        wx.notes.remove(n)
        okJson()
    }

    // A note written from the paper's text by template, streamed as progress, then stored.
    route("POST", base + "papers/{pid}/notes/generate/") {
        val p = paperOr404() ?: return@route err(404, missing)
        val tpl = str("template").orEmpty()
        val titles = mapOf("deep" to "精读笔记", "meeting" to "组会汇报提纲", "method" to "方法流程", "terms" to "术语表", "data" to "关键数据表")
        val label = titles[tpl] ?: return@route sse(listOf(ev("type" to "error", "msg" to "未知模板", "t" to "err", "d" to "未知模板")))
        val sents = p.text.sentences()
        val title = p.title ?: p.filename
        val body = StringBuilder("# $label：$title\n\n")
        when (tpl) {
            "deep", "meeting" -> p.text.pages.indices.forEach { i ->
                body.append(if (tpl == "deep") "## 第 ${i + 1} 页\n" else "${i + 1}. ")
                body.append(sents.filter { it.first == i + 1 }.joinToString(if (tpl == "deep") "\n" else "；", postfix = "\n") {
                    (if (tpl == "deep") "- " else "") + it.second + " 【p.${it.first}】" })
            }
            "method" -> sents.filter { (_, s) -> Regex("(?i)\\b(we|were|was|measured|built|using|assayed|expressed)\\b").containsMatchIn(s) }
                .forEachIndexed { i, (pg, s) -> body.append("${i + 1}. $s 【p.$pg】\n") }
            "terms" -> sents.flatMap { (pg, s) -> Regex("\\b[A-Za-z][A-Za-z-]{5,}\\b").findAll(s).map { it.value to pg }.toList() }
                .groupBy { it.first.lowercase() }.entries.sortedByDescending { it.value.size }.take(12)
                .forEach { (w, uses) -> body.append("- **$w**：出现 ${uses.size} 次 【p.${uses.first().second}】\n") }
            "data" -> {
                body.append("| 数值 | 原文 | 页码 |\n|---|---|---|\n")
                sents.filter { Regex("\\d").containsMatchIn(it.second) }.forEach { (pg, s) ->
                    body.append("| ${Regex("\\d[\\d.,]*").findAll(s).joinToString(", ") { it.value }} | $s | $pg |\n")
                }
            }
        }
        val n = WxNoteRec(wx.newId(), p.id, user.id, label, body.toString().trimEnd(), true, now())
        wx.notes += n
        val msgs = listOf("正在阅读全文（${p.text.pages.size} 页）", "正在整理「$label」", "已写入 ${n.body.length} 字")
        sse(msgs.map { ev("type" to "progress", "msg" to it, "t" to "progress", "d" to it) })
    }
}
