/*
 * STAND-IN for the lab server (see StubServer.kt): SciAiHub calls (API.md §2.15). Journals with their
 * articles, and each journal's upstream RSS feed: a refresh (one journal or all) moves what the feed
 * holds into the articles. An AI review is written on request from the article's own text (its
 * title, abstract and authors), not by a model. Times are epoch milliseconds.
 */
package stubs.server

import java.time.LocalDate
import java.time.ZoneOffset

class SahJournalRow(val id: Int, val title: String, var failed: Boolean = false, var fetched: Long = 0L)

class SahArticleRow(
    val id: Int, val journal: Int, val title: String, val authors: String, val summary: String,
    val doi: String, val published: Long, val created: Long,
    var review: String? = null, var aiError: String? = null, var aiGenerated: Long? = null,
) {
    val time get() = if (published > 0L) published else created
    val link get() = "https://doi.org/$doi"
}

/** One entry of a journal's RSS feed, not fetched yet. */
class SahFeedEntry(val title: String, val authors: String, val summary: String, val doi: String, val published: Long)

/** The SciAiHub area's stored data. */
class SciAiHubData {
    val journals = mutableListOf(
        SahJournalRow(1, "Nature Methods"),
        SahJournalRow(2, "Cell Reports"),
        SahJournalRow(3, "Lab on a Chip", failed = true),
    )
    val articles = mutableListOf<SahArticleRow>()
    /** journal id -> entries its feed offers that a refresh has not taken yet */
    val feeds = mutableMapOf<Int, MutableList<SahFeedEntry>>()
    /** When "sync all" last ran (ms); the server allows one every 5 minutes. */
    var lastSyncAll = 0L

    init {
        val seed = listOf(
            Triple(1, "Single-cell RNA sequencing of mouse cortex reveals rare interneuron states", "Chen L, Wang Y, Zhao Q"),
            Triple(1, "Expansion microscopy with improved isotropy for thick tissue", "Li M, Sun H"),
            Triple(1, "Deep learning segmentation of organoid images at scale", "Zhou K, Xu R, Liu P"),
            Triple(1, "A CRISPR base editor toolkit for primary T cells", "Gao F, He J"),
            Triple(1, "Spatial transcriptomics of human liver lobules", "Wu T, Ma X, Yang S"),
            Triple(2, "Mitochondrial fission controls stem cell fate in intestinal crypts", "Huang Z, Lin D"),
            Triple(2, "Gut microbiota metabolites modulate macrophage polarization", "Zhang W, Li N, Qian B"),
            Triple(2, "Autophagy flux in aging muscle fibers measured in vivo", "Feng Y, Tang C"),
            Triple(2, "Circadian regulation of hepatic lipid droplets", "Shen R, Guo H, Lu Y"),
            Triple(2, "Calcium waves coordinate wound closure in zebrafish epidermis", "Deng X, Cao M"),
            Triple(3, "Microfluidic droplet sorting for antibody discovery", "Pan J, Yu L"),
            Triple(3, "Organ-on-chip model of the blood brain barrier with shear control", "Xie Q, Luo F, Jiang W"),
            Triple(3, "Paper-based sensor for rapid lactate detection in sweat", "Song Y, Hu X"),
            Triple(3, "Acoustic trapping of single cells in a glass capillary", "Kong D, Wei Z"),
        )
        val day0 = LocalDate.of(2026, 11, 20)
        seed.forEachIndexed { i, (j, title, authors) ->
            val published = day0.plusDays(i.toLong()).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli()
            articles += SahArticleRow(i + 1, j, title, authors, abstractOf(title), "10.5555/sah.${2026_000 + i + 1}",
                published, published + 3_600_000)
        }
        // two articles already reviewed, so 只看有 AI 点评 has something to show
        articles.take(2).forEach { it.review = reviewOf(it, journals); it.aiGenerated = it.created + 60_000 }
        feeds[1] = mutableListOf(SahFeedEntry("Light-sheet imaging of whole cleared mouse brains",
            "Ren Q, Fang Y", abstractOf("Light-sheet imaging of whole cleared mouse brains"), "10.5555/sah.2026101",
            LocalDate.of(2026, 12, 15).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli()))
    }

    /** Puts an entry into journal [journal]'s feed, as the publisher does; the next refresh takes it in. */
    fun publish(journal: Int, title: String, authors: String, summary: String, doi: String, published: Long) {
        feeds.getOrPut(journal) { mutableListOf() } += SahFeedEntry(title, authors, summary, doi, published)
    }

    /** Fetches [j]'s feed: its entries become articles (DOIs already held are skipped). Returns how many. */
    fun fetch(j: SahJournalRow, now: Long): Int {
        val taken = feeds.remove(j.id).orEmpty().filter { e -> articles.none { it.doi == e.doi } }
        taken.forEach { e ->
            articles += SahArticleRow((articles.maxOfOrNull { it.id } ?: 0) + 1, j.id, e.title, e.authors,
                e.summary, e.doi, e.published, now)
        }
        j.failed = false
        j.fetched = now
        return taken.size
    }

    /** All articles, newest first (published, else created), as the feed and newer/older run. */
    fun ordered() = articles.sortedWith(compareByDescending<SahArticleRow> { it.time }.thenByDescending { it.id })

    companion object {
        private fun abstractOf(title: String) =
            "We report ${title.replaceFirstChar { it.lowercase() }}. " +
                "The approach was validated across independent samples and compared with current methods. " +
                "Results show improved sensitivity and reproducibility, and the data and code are shared openly."

        private val stop = setOf("with", "from", "that", "this", "were", "which", "their", "have", "across", "into",
            "using", "show", "shows", "results", "data", "code", "shared", "openly", "report", "approach", "current",
            "methods", "compared", "independent", "samples", "validated", "improved", "sensitivity", "reproducibility")

        /**
         * A review written from the article's own text: its topic (the title), the key terms (the most
         * frequent words of title and abstract), the abstract's first and last sentences, and the authors.
         */
        fun reviewOf(a: SahArticleRow, journals: List<SahJournalRow>): String {
            val words = Regex("[A-Za-z][A-Za-z-]{3,}").findAll("${a.title} ${a.summary}")
                .map { it.value.lowercase() }.filter { it !in stop }.toList()
            val terms = words.groupingBy { it }.eachCount().entries
                .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { words.indexOf(it.key) })
                .take(4).joinToString("、") { it.key }
            val sentences = a.summary.split(Regex("(?<=[.!?])\\s+")).map { it.trim() }.filter { it.isNotEmpty() }
            val authors = a.authors.split(",").map { it.trim() }.filter { it.isNotEmpty() }
            val journal = journals.firstOrNull { it.id == a.journal }?.title ?: ""
            return buildString {
                append("研究主题：${a.title}（$journal）。\n")
                append("关键词：$terms。\n")
                append("主要内容：${sentences.first()}\n")
                if (sentences.size > 1) append("结论：${sentences.last()}\n")
                append("作者：${authors.size} 位，第一作者 ${authors.firstOrNull() ?: "未列出"}。")
            }
        }
    }
}

internal fun StubServer.sciAiHubRoutes() {
    val hub = db.sciAiHub
    val pageSize = 10

    fun journalJson(j: SahJournalRow): Map<String, Any?> {
        val mine = hub.articles.filter { it.journal == j.id }
        return mapOf("id" to j.id, "title" to j.title, "count" to mine.size,
            "latest" to (mine.maxOfOrNull { it.time } ?: 0L), "failed" to j.failed, "fetched" to j.fetched)
    }

    fun articleJson(a: SahArticleRow, full: Boolean): Map<String, Any?> {
        val status = when { a.review != null -> "done"; a.aiError != null -> "failed"; else -> "pending" }
        val row = mapOf("id" to a.id, "title" to a.title, "authors" to a.authors, "published" to a.published,
            "created" to a.created, "doi" to a.doi, "ai_status" to status, "snippet" to a.summary.take(160),
            "has_review" to (a.review != null),
            "journal" to hub.journals.firstOrNull { it.id == a.journal }?.let { mapOf("id" to it.id, "title" to it.title) })
        if (!full) return row
        val order = hub.ordered()
        val at = order.indexOf(a)
        return row + mapOf("summary" to a.summary, "link" to a.link, "ai_review" to a.review, "ai_error" to a.aiError,
            "ai_generated" to a.aiGenerated, "prev_id" to order.getOrNull(at - 1)?.id, "next_id" to order.getOrNull(at + 1)?.id)
    }

    fun notFound() = json(404, mapOf("ok" to false, "error" to "论文不存在"))

    route("GET", "sci-ai-hub/journals/") { json(200, mapOf("journals" to hub.journals.map(::journalJson))) }

    route("GET", "sci-ai-hub/articles/") {
        val journal = query("journal")?.toIntOrNull()
        val q = query("q")?.trim().orEmpty()
        val page = (query("page")?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val hits = hub.ordered().filter { a ->
            (journal == null || a.journal == journal) &&
                (query("ai") != "done" || a.review != null) &&
                (q.isEmpty() || listOf(a.title, a.summary, a.authors, a.doi).any { it.contains(q, ignoreCase = true) })
        }
        json(200, mapOf("articles" to hits.drop((page - 1) * pageSize).take(pageSize).map { articleJson(it, false) },
            "page" to page, "has_next" to (hits.size > page * pageSize), "total" to hits.size))
    }

    route("GET", "sci-ai-hub/article/{id}/") {
        val a = hub.articles.firstOrNull { it.id.toString() == param("id") } ?: return@route notFound()
        json(200, mapOf("article" to articleJson(a, true)))
    }

    route("POST", "sci-ai-hub/article/{id}/regenerate/") {
        val a = hub.articles.firstOrNull { it.id.toString() == param("id") } ?: return@route notFound()
        a.review?.let { return@route json(200, mapOf("ok" to false, "reason" to "already_done", "ai_review" to it)) }
        if (a.summary.isBlank()) {
            a.aiError = "没有摘要，无法生成点评"
            return@route json(200, mapOf("ok" to false, "message" to a.aiError))
        }
        a.review = SciAiHubData.reviewOf(a, hub.journals)
        a.aiError = null
        a.aiGenerated = System.currentTimeMillis()
        json(200, mapOf("ok" to true, "ai_review" to a.review))
    }

    route("POST", "sci-ai-hub/journal/{id}/refresh/") {
        val j = hub.journals.firstOrNull { it.id.toString() == param("id") }
            ?: return@route json(404, mapOf("ok" to false, "error" to "期刊不存在"))
        val n = hub.fetch(j, System.currentTimeMillis())
        json(200, mapOf("ok" to true, "message" to if (n > 0) "刷新完成，新增 $n 篇" else "刷新完成，没有新论文"))
    }

    route("POST", "sci-ai-hub/refresh/") {
        val now = System.currentTimeMillis()
        if (now - hub.lastSyncAll < 5 * 60_000) {
            return@route json(200, mapOf("ok" to false, "message" to "每 5 分钟最多同步一次，请稍后再试"))
        }
        hub.lastSyncAll = now
        hub.journals.forEach { hub.fetch(it, now) }
        json(200, mapOf("ok" to true, "message" to "已开始后台同步"))
    }
}
