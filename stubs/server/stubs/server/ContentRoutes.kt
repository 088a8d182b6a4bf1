/*
 * STAND-IN for the lab server (see StubServer.kt): notices, articles (+ columns, like, body update)
 * and the two assistants, API.md §2.4-§2.5. The assistants are no model: they rank the stored
 * articles (or the literature entries) by the words of the question and answer with the best.
 */
package stubs.server

class ArticleColumn(val id: Int, val title: String, val created: String)

class Article(
    val id: Int, val title: String, var body: String, val author: Int, val column: Int?,
    val tags: List<String>, val created: String, var updated: String,
) {
    var views = 0
    val likedBy = mutableSetOf<Int>()
    val readBy = mutableSetOf<Int>()
}

/** One entry of the literature knowledge base the literature assistant searches. */
class Literature(val title: String, val abstract: String)

/** The Content area's stored data. */
class ContentData {
    val columns = mutableListOf(
        ArticleColumn(1, "实验方法", "2026-01-05T09:00:00+08:00"),
        ArticleColumn(2, "文献解读", "2026-01-05T09:00:00+08:00"),
        ArticleColumn(3, "组内动态", "2026-01-05T09:00:00+08:00"),
    )

    val articles = mutableListOf(
        Article(1, "单细胞测序数据的质控流程", "<p>单细胞测序数据先按线粒体基因比例和检测到的基因数过滤细胞，再去除双细胞。</p>",
            1, 1, listOf("单细胞", "测序"), "2026-12-15T16:20:00+08:00", "2026-12-15T16:20:00+08:00"),
        Article(2, "CRISPR 基因编辑入门", "<p>CRISPR-Cas9 由向导 RNA 引导 Cas9 切割目标 DNA，常用于敲除筛选。</p>",
            2, 2, listOf("CRISPR", "基因编辑"), "2026-12-12T10:00:00+08:00", "2026-12-12T10:00:00+08:00"),
        Article(3, "13C 代谢流分析实验记录", "<p>用 13C 标记葡萄糖培养细胞，质谱测定同位素分布后拟合代谢流。</p>",
            1, 1, listOf("代谢流", "质谱"), "2026-12-10T14:30:00+08:00", "2026-12-10T14:30:00+08:00"),
    ).also { list ->
        // older group news, so the list has more than one page
        for (i in 1..22) list += Article(100 + i, "组会纪要第 $i 期", "<p>第 $i 次组会讨论了各课题进展与下周安排。</p>",
            2, 3, listOf("组会"), "2026-11-%02dT09:00:00+08:00".format(i), "2026-11-%02dT09:00:00+08:00".format(i))
    }

    val literature = mutableListOf(
        Literature("13C metabolic flux analysis: principles and practice",
            "13C metabolic flux analysis (13C-MFA) estimates intracellular fluxes from isotope labeling patterns measured by mass spectrometry."),
        Literature("Isotope tracing of glycolysis in cancer cells",
            "Glucose tracing reveals glycolysis and TCA cycle flux rewiring in tumour cells."),
        Literature("CRISPR screens in organoids",
            "Pooled CRISPR knockout screens in organoids identify genes required for growth."),
    )
}

/** The words of [text]: latin words and numbers in lower case, and every pair of adjacent Chinese characters. */
internal fun terms(text: String): Set<String> {
    val lower = text.lowercase()
    val words = Regex("[a-z0-9]+").findAll(lower).map { it.value }.filter { it.length >= 2 || it.any(Char::isDigit) }
    val cjk = Regex("[\\u4e00-\\u9fff]+").findAll(lower).flatMap { m -> m.value.windowed(2) }
    return (words + cjk).toSet()
}

/** How well [text] matches [question]'s terms; a title counts three times. */
internal fun score(question: Set<String>, title: String, text: String): Int {
    val t = title.lowercase()
    val b = text.lowercase()
    return question.sumOf { (if (it in t) 3 else 0) + (if (it in b) 1 else 0) }
}

private fun plain(html: String) = html.replace(Regex("<[^>]*>"), "").trim()

internal fun StubServer.contentRoutes() {
    val content = db.content

    fun userName(id: Int) = db.users.firstOrNull { it.id == id }?.let { it.lastName + it.firstName }.orEmpty()

    fun articleJson(a: Article, me: User) = mapOf(
        "id" to a.id, "title" to a.title, "body" to a.body, "author" to a.author, "author_name" to userName(a.author),
        "author_avatar" to null, "column" to a.column, "column_name" to content.columns.firstOrNull { it.id == a.column }?.title,
        "avatar" to null, "tags" to a.tags, "total_views" to a.views, "likes" to a.likedBy.size,
        "created" to a.created, "updated" to a.updated, "article_type" to "blog", "is_read" to (me.id in a.readBy),
        "can_edit" to (a.author == me.id || me.staff), "excerpt" to plain(a.body).take(80),
    )

    // ---- notices (db.notices, addressed per user) ----
    for (i in 1..22) db.notices += Notice(100 + i, 1, "周报提醒 $i", "请在周日前提交第 $i 周的周报。",
        "2026-11-%02dT08:00:00+08:00".format(i))

    fun myNotice(c: Call) = c.param("id").toIntOrNull()?.let { id -> db.notices.firstOrNull { it.id == id && it.to == c.user.id } }

    route("GET", "notices/") {
        val page = query("page")?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val size = query("page_size")?.toIntOrNull()?.coerceIn(1, 100) ?: 20
        val unreadOnly = query("unread_only") == "true"
        val mine = db.notices.filter { it.to == user.id && (!unreadOnly || !it.read) }.sortedByDescending { it.created }
        ok(mine.drop((page - 1) * size).take(size).map { it.json() })
    }

    route("GET", "notices/{id}/") { myNotice(this)?.let { ok(it.json()) } ?: fail(404, "not_found", "通知不存在") }

    route("POST", "notices/mark_all_read/") {
        val n = db.notices.filter { it.to == user.id && !it.read }.onEach { it.read = true }.size
        ok(mapOf("message" to "已将 $n 条通知标为已读"))
    }

    route("POST", "notices/{id}/mark_read/") {
        val n = myNotice(this) ?: return@route fail(404, "not_found", "通知不存在")
        n.read = true
        ok(mapOf("message" to "已标为已读"))
    }

    route("POST", "notices/{id}/mark_unread/") {
        val n = myNotice(this) ?: return@route fail(404, "not_found", "通知不存在")
        n.read = false
        ok(mapOf("message" to "已标为未读"))
    }

    route("DELETE", "notices/{id}/delete_notice/") {
        val n = myNotice(this) ?: return@route fail(404, "not_found", "通知不存在")
        db.notices.remove(n)
        ok(mapOf("message" to "已删除"))
    }

    // ---- articles ----
    route("GET", "article-columns/") {
        ok(content.columns.map { c ->
            mapOf("id" to c.id, "title" to c.title, "created" to c.created, "article_count" to content.articles.count { it.column == c.id })
        })
    }

    route("GET", "articles/") {
        val page = query("page")?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val size = query("page_size")?.toIntOrNull()?.coerceIn(1, 100) ?: 20
        val column = query("column")?.toIntOrNull()
        val search = query("search")?.trim()?.lowercase().orEmpty()
        val list = content.articles
            .filter { column == null || it.column == column }
            .filter { a ->
                search.isEmpty() || listOf(a.title, plain(a.body), userName(a.author), *a.tags.toTypedArray())
                    .any { search in it.lowercase() }
            }
            .let { l -> if (query("ordering") == "created") l.sortedBy { it.created } else l.sortedByDescending { it.created } }
        ok(list.drop((page - 1) * size).take(size).map { articleJson(it, user) })
    }

    fun article(c: Call) = c.param("id").toIntOrNull()?.let { id -> content.articles.firstOrNull { it.id == id } }

    // Opening an article counts a view and marks it read for this user.
    route("GET", "articles/{id}/") {
        val a = article(this) ?: return@route fail(404, "not_found", "文章不存在")
        a.views++
        a.readBy += user.id
        ok(articleJson(a, user))
    }

    // Like toggles: a second like from the same user takes it back.
    route("POST", "articles/{id}/like/") {
        val a = article(this) ?: return@route fail(404, "not_found", "文章不存在")
        if (!a.likedBy.add(user.id)) a.likedBy.remove(user.id)
        ok(mapOf("likes" to a.likedBy.size))
    }

    for (method in listOf("PATCH", "PUT")) route(method, "articles/{id}/") {
        val a = article(this) ?: return@route fail(404, "not_found", "文章不存在")
        if (a.author != user.id && !user.staff) return@route fail(403, "forbidden", "没有编辑权限")
        val body = str("body") ?: return@route fail(400, "invalid", "正文不能为空")
        a.body = body
        a.updated = java.time.OffsetDateTime.now().withNano(0).toString()
        ok(articleJson(a, user))
    }

    // ---- assistants (envelope B) ----
    fun aiFail(msg: String) = json(400, mapOf("success" to false, "data" to null, "error" to mapOf("message" to msg)))

    fun question(c: Call) = (c.str("message") ?: c.str("content"))?.trim().orEmpty()

    route("POST", "articles/ai-chat/") {
        val q = question(this)
        if (q.isEmpty()) return@route aiFail("消息不能为空")
        val qt = terms(q)
        val hits = content.articles.map { it to score(qt, it.title + " " + it.tags.joinToString(" "), plain(it.body)) }
            .filter { it.second > 0 }.sortedByDescending { it.second }.take(3).map { it.first }
        val answer = if (hits.isEmpty()) "没有找到与「$q」相关的博文，换个关键词试试。"
        else "与「$q」相关的博文有 ${hits.size} 篇：\n" + hits.mapIndexed { i, a ->
            "${i + 1}. **${a.title}**（${userName(a.author)}）：${plain(a.body).take(60)}"
        }.joinToString("\n")
        json(200, mapOf("success" to true, "error" to null, "data" to mapOf(
            "response" to answer, "rag_used" to hits.isNotEmpty(), "rag_chunks_count" to hits.size,
            "sources" to hits.map { mapOf("article_id" to it.id, "title" to it.title, "url" to "/workstation/articles/${it.id}/") },
        )))
    }

    route("POST", "articles/literature-chat/") {
        val q = question(this)
        if (q.isEmpty()) return@route aiFail("消息不能为空")
        val qt = terms(q)
        val hits = content.literature.map { it to score(qt, it.title, it.abstract) }
            .filter { it.second > 0 }.sortedByDescending { it.second }.take(3).map { it.first }
        val answer = if (hits.isEmpty()) "知识库中没有找到与「$q」相关的文献。"
        else "知识库中与「$q」相关的文献有 ${hits.size} 篇：\n" + hits.mapIndexed { i, l -> "${i + 1}. **${l.title}**：${l.abstract}" }.joinToString("\n")
        json(200, mapOf("success" to true, "error" to null, "data" to mapOf(
            "response" to answer, "rag_used" to hits.isNotEmpty(), "rag_chunks_count" to hits.size,
            "sources" to hits.map { mapOf("article_id" to null, "title" to it.title, "url" to null) },
        )))
    }
}
