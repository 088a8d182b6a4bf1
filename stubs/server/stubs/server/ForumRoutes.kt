/*
 * STAND-IN for the lab server (see StubServer.kt): the forum (BBS), API.md §2.13. Flat JSON objects
 * (envelope E: `ok`, `error`). Posts are kept as Markdown (replies as the HTML the app sends) and
 * turned into the app's blocks on the way out; lists filter, search and page over the stored posts;
 * reactions, favourites, follows, reports and drafts are kept per user; "similar" and "AI suggest"
 * are word overlaps with the stored posts. Under the web root, any page the forum WebView asks for
 * answers a small HTML page, and an `X-App-Token` header signs that WebView in with a cookie.
 */
package stubs.server

import java.net.URLDecoder
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

class FCategory(val id: Int, val name: String, val slug: String, val color: String, val desc: String)

class FPost(
    val id: Int, val author: Int, var kind: String, var title: String, var content: String, var catId: Int,
    var tags: List<String>, var status: String, var created: Long,
) {
    var excerpt: String = ""
    var active: Long = created
    var edited: Long = 0
    var editedBy: String? = null
    var revs = 0
    var views = 0
    var pinned = false
    var featured = false
    var solved = false
    var aiAnswer = true
    var acceptedId = 0
    var deleteNote: String? = null
    val reactions = mutableMapOf<String, MutableSet<Int>>()
    val favs = mutableSetOf<Int>()
    val subs = mutableSetOf<Int>()
}

class FReply(val id: Int, val post: Int, val author: Int, var html: String, val floor: Int, val created: Long) {
    var edited: Long = 0
    var revs = 0
    var deleted = false
    var deleteNote: String? = null
    /** user ids @-mentioned (the `data-uid` of the mention links) */
    var mentions: List<Int> = emptyList()
    val reactions = mutableMapOf<String, MutableSet<Int>>()
}

class FReport(val by: Int, val post: Int?, val reply: Int?, val reason: String, val detail: String)

class FUpload(val id: Int, val owner: Int, val name: String, val mime: String, val kind: String, val bytes: ByteArray)

/** One request the forum WebView made under the web root. */
class FWebHit(val path: String, val appToken: String?, val cookie: String?, val user: Int?)

/** The Forum area's stored data. */
class ForumData {
    private var nextId = 100
    fun newId() = ++nextId

    val categories = listOf(
        FCategory(1, "实验技术", "lab", "#0E7490", "实验方法、操作经验与排错"),
        FCategory(2, "数据分析", "data", "#7C4DFF", "统计、生信与作图"),
        FCategory(3, "仪器设备", "instrument", "#E5761F", "仪器使用、预约与维护"),
    )
    val reactionSet = listOf("👍", "❤️", "🎉", "😄", "🤔", "👀")
    val reasons = listOf("spam" to "垃圾广告", "abuse" to "不友善", "off" to "偏离主题", "other" to "其他")

    val posts = mutableListOf<FPost>()
    val replies = mutableListOf<FReply>()
    val reports = mutableListOf<FReport>()
    val uploads = mutableListOf<FUpload>()
    /** follower id to followed id */
    val follows = mutableSetOf<Pair<Int, Int>>()
    /** WebView session cookie value to user id */
    val webSessions = mutableMapOf<String, Int>()
    val webHits = mutableListOf<FWebHit>()

    init {
        val h = 3_600_000L
        val t = System.currentTimeMillis() - 48 * h
        fun post(author: Int, kind: String, cat: Int, title: String, tags: List<String>, content: String, at: Long) =
            FPost(newId(), author, kind, title, content, cat, tags, "published", at).also { posts += it }
        fun reply(p: FPost, author: Int, html: String, at: Long) =
            FReply(newId(), p.id, author, html, replies.count { it.post == p.id } + 1, at).also { replies += it; p.active = at }

        val wb = post(1, "share", 1, "Western blot 条带模糊的排查记录", listOf("WB", "蛋白"),
            "## 现象\n\n条带发散、背景高。\n\n## 排查\n\n- 转膜时间缩短到 60 分钟\n- 封闭换成 5% BSA\n- 一抗稀释到 1:2000\n\n```\nTBST: 0.1% Tween-20\n```", t)
        reply(wb, 2, "<p>我们组也遇到过，换新配的转膜液就好了。</p>", t + h)
        reply(wb, 1, "<p>对，转膜液最好当天配。</p>", t + 2 * h)
        val de = post(2, "help", 2, "R 语言 DESeq2 报错：counts 矩阵含有负值", listOf("R", "DESeq2", "RNA-seq"),
            "运行 `DESeqDataSetFromMatrix` 时报错 **some values in assay are negative**，矩阵是 featureCounts 的输出。", t + 3 * h)
        reply(de, 1, "<p>检查一下是不是用了标准化后的数据，DESeq2 需要原始 counts。</p>", t + 4 * h)
        post(1, "share", 2, "单细胞测序数据的质控流程", listOf("scRNA-seq", "R"),
            "按基因数、UMI 数和线粒体比例三项过滤，再用 DoubletFinder 去双细胞。", t + 5 * h).pinned = true
        val cf = post(2, "help", 3, "共聚焦显微镜激光功率怎么设置", listOf("显微镜", "荧光"),
            "拍 GFP 总是过曝，激光功率和增益该怎么调？", t + 6 * h)
        val ans = reply(cf, 1, "<p>先把增益降到 600 左右，激光功率从 2% 开始往上加。</p>", t + 7 * h)
        cf.acceptedId = ans.id; cf.solved = true
        post(2, "share", 1, "HEK293 细胞转染效率提升经验", listOf("细胞培养", "转染"),
            "细胞密度 70% 左右转染效果最好，质粒和试剂比例 1:3。", t + 8 * h).featured = true
    }
}

internal fun StubServer.forumRoutes() {
    val f = db.forum
    val pageSize = 10
    val replyPageSize = 20

    fun now() = System.currentTimeMillis()
    fun ok(vararg pairs: Pair<String, Any?>) = json(200, mapOf("ok" to true) + pairs)
    fun err(status: Int, msg: String) = json(status, mapOf("ok" to false, "error" to msg))
    fun nameOf(id: Int) = db.users.firstOrNull { it.id == id }?.let { it.lastName + it.firstName } ?: "用户$id"
    fun userJson(id: Int) = mapOf("id" to id, "name" to nameOf(id), "avatar" to null, "bot" to false)
    fun catJson(c: FCategory?) = c?.let {
        mapOf("id" to it.id, "name" to it.name, "slug" to it.slug, "color" to it.color, "icon" to null, "desc" to it.desc,
            "n" to f.posts.count { p -> p.catId == it.id && p.status == "published" })
    }
    fun catOf(p: FPost) = f.categories.firstOrNull { it.id == p.catId }
    fun liveReplies(p: FPost) = f.replies.filter { it.post == p.id && !it.deleted }
    fun reactionsJson(r: Map<String, Set<Int>>) = r.filterValues { it.isNotEmpty() }
        .map { (e, who) -> mapOf("e" to e, "n" to who.size, "who" to who.joinToString("、") { nameOf(it) }) }
    fun mine(r: Map<String, Set<Int>>, me: Int) = r.filterValues { me in it }.keys.toList()
    fun plain(p: FPost) = Forum.text(Forum.mdToHtml(p.content))
    fun canEdit(p: FPost, u: User) = p.author == u.id || u.staff

    /** The form fields of a url-encoded body. */
    fun Call.form(): Map<String, String> = req.body.clone().readUtf8().split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

    fun postJson(p: FPost, me: User, full: Boolean = false, q: String = ""): Map<String, Any?> {
        val rs = liveReplies(p)
        val text = plain(p)
        val base = mutableMapOf<String, Any?>(
            "id" to p.id, "title" to p.title, "kind" to p.kind, "fmt" to "md",
            "excerpt" to p.excerpt.ifBlank { text.take(80) }, "cover" to Forum.firstImage(Forum.mdToHtml(p.content)),
            "author" to userJson(p.author), "category" to catJson(catOf(p)), "tags" to p.tags,
            "views" to p.views, "replies" to rs.size, "likes" to p.reactions.values.sumOf { it.size },
            "pinned" to p.pinned, "featured" to p.featured, "solved" to p.solved,
            "created" to p.created, "active" to p.active, "last_by" to rs.maxByOrNull { it.created }?.let { nameOf(it.author) },
            "fav" to (me.id in p.favs), "status" to p.status,
            "snippet" to if (q.isNotEmpty()) Forum.snippet(text + " " + rs.joinToString(" ") { Forum.text(it.html) }, q) else null,
        )
        if (full) base += mapOf(
            "blocks" to Forum.blocks(Forum.mdToHtml(p.content)), "web_url" to "/bbs/p/${p.id}/",
            "edited" to p.edited, "edited_by" to p.editedBy, "n_revs" to p.revs,
            "reactions" to reactionsJson(p.reactions), "mine" to mine(p.reactions, me.id),
            "is_fav" to (me.id in p.favs), "is_sub" to (me.id in p.subs), "n_fav" to p.favs.size,
            "is_following" to ((me.id to p.author) in f.follows),
            "can_edit" to canEdit(p, me), "can_delete" to canEdit(p, me),
            "can_accept" to (p.kind == "help" && (p.author == me.id || me.staff)),
            "is_su" to me.staff, "is_me" to (p.author == me.id),
            "read_minutes" to maxOf(1, text.length / 400), "accepted_id" to p.acceptedId,
            "related" to Forum.similar(f.posts.filter { it.status == "published" && it.id != p.id }, p.title + " " + p.tags.joinToString(" "))
                .take(3).map { mapOf("id" to it.id, "title" to it.title, "replies" to liveReplies(it).size, "solved" to it.solved) },
        )
        return base
    }

    fun replyJson(r: FReply, p: FPost, me: User) = mapOf(
        "id" to r.id, "floor" to r.floor, "author" to userJson(r.author), "is_ai" to false, "is_op" to (r.author == p.author),
        "blocks" to Forum.blocks(r.html), "html" to r.html, "created" to r.created, "edited" to r.edited,
        "edited_by" to null, "revs" to r.revs, "likes" to r.reactions.values.sumOf { it.size },
        "reactions" to reactionsJson(r.reactions), "mine" to mine(r.reactions, me.id), "accepted" to (p.acceptedId == r.id),
        "can_edit" to (r.author == me.id || me.staff), "is_me" to (r.author == me.id),
    )

    /** A published post anyone may read, or a draft its author reads. */
    fun visible(id: String, me: User) = f.posts.firstOrNull {
        it.id.toString() == id && (it.status == "published" || (it.status == "draft" && it.author == me.id))
    }

    /** The check a post must pass to be published; null when it passes. */
    fun publishError(title: String, catId: Int, content: String, tags: List<String>) = when {
        title.isBlank() -> "请填写标题"
        f.categories.none { it.id == catId } -> "请选择分类"
        content.isBlank() -> "正文不能为空"
        tags.size > 5 -> "最多 5 个标签"
        tags.any { it.length > 20 } -> "标签不能超过 20 个字"
        else -> null
    }

    route("GET", "bbs/meta/") {
        val live = f.posts.filter { it.status == "published" }
        json(200, mapOf("ok" to true,
            "me" to mapOf("id" to user.id, "name" to nameOf(user.id), "avatar" to null, "su" to user.staff),
            "categories" to f.categories.map { catJson(it) },
            "hot_tags" to live.flatMap { it.tags }.groupingBy { it }.eachCount().entries.sortedByDescending { it.value }
                .take(10).map { mapOf("name" to it.key, "n" to it.value) },
            "reactions" to f.reactionSet, "reasons" to f.reasons.map { mapOf("key" to it.first, "name" to it.second) },
            "stats" to mapOf("posts" to live.size, "unsolved" to live.count { it.kind == "help" && !it.solved },
                "drafts" to f.posts.count { it.status == "draft" && it.author == user.id },
                "reports" to if (user.staff) f.reports.size else 0)))
    }

    route("GET", "bbs/posts/") {
        val kind = query("kind").orEmpty()
        val q = query("q")?.trim().orEmpty()
        val cat = f.categories.firstOrNull { it.slug == query("cat") }
        val tag = query("tag").orEmpty()
        var list = f.posts.filter { p ->
            p.status == "published" &&
                when (kind) {
                    "share", "help" -> p.kind == kind
                    "unsolved" -> p.kind == "help" && !p.solved
                    "featured" -> p.featured
                    "fav" -> user.id in p.favs
                    else -> true
                } &&
                (query("cat").isNullOrEmpty() || p.catId == cat?.id) &&
                (tag.isEmpty() || p.tags.any { it.equals(tag, true) }) &&
                (q.isEmpty() || (p.title + " " + p.tags.joinToString(" ") + " " + plain(p) + " " +
                    liveReplies(p).joinToString(" ") { Forum.text(it.html) }).contains(q, true))
        }
        list = when (query("sort")) {
            "new" -> list.sortedByDescending { it.created }
            "hot" -> list.sortedWith(compareByDescending<FPost> { liveReplies(it).size }.thenByDescending { it.active })
            else -> list.sortedWith(compareByDescending<FPost> { it.pinned }.thenByDescending { it.active })
        }
        val pages = maxOf(1, (list.size + pageSize - 1) / pageSize)
        val page = (query("page")?.toIntOrNull() ?: 1).coerceIn(1, pages)
        json(200, mapOf("ok" to true, "page" to page, "pages" to pages, "total" to list.size, "has_next" to (page < pages),
            "posts" to list.drop((page - 1) * pageSize).take(pageSize).map { postJson(it, user, q = q) }))
    }

    route("GET", "bbs/p/{id}/") {
        val p = visible(param("id"), user) ?: return@route err(404, "内容不存在或已被删除")
        val order = query("order") ?: "time"
        val rs = liveReplies(p).let { l -> if (order == "hot") l.sortedByDescending { it.reactions.values.sumOf { s -> s.size } } else l.sortedBy { it.floor } }
        val pages = maxOf(1, (rs.size + replyPageSize - 1) / replyPageSize)
        val page = (query("page")?.toIntOrNull() ?: 1).coerceIn(1, pages)
        if (page == 1) p.views++
        json(200, mapOf("ok" to true, "page" to page, "pages" to pages, "has_next" to (page < pages), "order" to order,
            "replies" to rs.drop((page - 1) * replyPageSize).take(replyPageSize).map { replyJson(it, p, user) },
            "post" to postJson(p, user, full = true)))
    }

    route("POST", "bbs/p/{id}/reply/") {
        val p = f.posts.firstOrNull { it.id.toString() == param("id") && it.status == "published" }
            ?: return@route err(404, "内容不存在或已被删除")
        val html = form()["content"].orEmpty()
        if (Forum.text(html).isBlank() && Forum.firstImage(html) == null) return@route err(400, "回复不能为空")
        val r = FReply(f.newId(), p.id, user.id, html, (f.replies.filter { it.post == p.id }.maxOfOrNull { it.floor } ?: 0) + 1, now())
        r.mentions = Regex("data-uid=\"(\\d+)\"").findAll(html).map { it.groupValues[1].toInt() }.distinct().toList()
        f.replies += r
        p.active = r.created
        ok("id" to r.id)
    }

    route("POST", "bbs/r/{id}/edit/") {
        val r = f.replies.firstOrNull { it.id.toString() == param("id") && !it.deleted } ?: return@route err(404, "内容不存在或已被删除")
        if (r.author != user.id && !user.staff) return@route err(403, "没有权限")
        val html = form()["content"].orEmpty()
        if (Forum.text(html).isBlank() && Forum.firstImage(html) == null) return@route err(400, "回复不能为空")
        r.html = html; r.edited = now(); r.revs++
        ok("id" to r.id)
    }

    route("POST", "bbs/r/{id}/delete/") {
        val r = f.replies.firstOrNull { it.id.toString() == param("id") && !it.deleted } ?: return@route err(404, "内容不存在或已被删除")
        if (r.author != user.id && !user.staff) return@route err(403, "没有权限")
        r.deleted = true; r.deleteNote = form()["note"].orEmpty()
        f.posts.firstOrNull { it.id == r.post && it.acceptedId == r.id }?.let { it.acceptedId = 0; it.solved = false }
        ok()
    }

    route("POST", "bbs/r/{id}/accept/") {
        val r = f.replies.firstOrNull { it.id.toString() == param("id") && !it.deleted } ?: return@route err(404, "内容不存在或已被删除")
        val p = f.posts.first { it.id == r.post }
        if (p.kind != "help") return@route err(400, "只有求助帖可以采纳答案")
        if (p.author != user.id && !user.staff) return@route err(403, "没有权限")
        val on = p.acceptedId != r.id
        p.acceptedId = if (on) r.id else 0
        p.solved = on
        ok("on" to on)
    }

    route("POST", "bbs/p/{id}/flag/") {
        val p = f.posts.firstOrNull { it.id.toString() == param("id") && it.status == "published" } ?: return@route err(404, "内容不存在或已被删除")
        when (form()["what"]) {
            "solve" -> {
                if (!user.staff && !(p.author == user.id && p.kind == "help")) return@route err(403, "没有权限")
                p.solved = !p.solved; ok("solved" to p.solved)
            }
            "pin" -> if (!user.staff) err(403, "没有权限") else { p.pinned = !p.pinned; ok("pinned" to p.pinned) }
            "feature" -> if (!user.staff) err(403, "没有权限") else { p.featured = !p.featured; ok("featured" to p.featured) }
            else -> err(400, "未知操作")
        }
    }

    route("POST", "bbs/p/{id}/delete/") {
        val p = f.posts.firstOrNull { it.id.toString() == param("id") && it.status != "deleted" } ?: return@route err(404, "内容不存在或已被删除")
        if (!canEdit(p, user) || (p.status == "draft" && p.author != user.id)) return@route err(403, "没有权限")
        if (p.status == "draft") f.posts.remove(p)
        else { p.status = "deleted"; p.deleteNote = form()["note"].orEmpty() }
        ok()
    }

    route("POST", "bbs/like/") {
        val emoji = str("emoji")?.trim().orEmpty()
        if (emoji.isEmpty()) return@route err(400, "请选择表情")
        val target = body.get("reply")?.asInt?.let { id -> f.replies.firstOrNull { it.id == id && !it.deleted }?.reactions }
            ?: body.get("post")?.asInt?.let { id -> f.posts.firstOrNull { it.id == id && it.status == "published" }?.reactions }
            ?: return@route err(404, "内容不存在或已被删除")
        val who = target.getOrPut(emoji) { mutableSetOf() }
        if (!who.remove(user.id)) who += user.id
        ok("reactions" to reactionsJson(target), "mine" to mine(target, user.id), "n" to target.values.sumOf { it.size })
    }

    route("POST", "bbs/toggle/") {
        val id = body.get("id")?.asInt ?: 0
        fun flip(set: MutableSet<Int>) = if (set.remove(user.id)) false else { set += user.id; true }
        when (str("what")) {
            "fav", "sub" -> {
                val p = f.posts.firstOrNull { it.id == id && it.status == "published" } ?: return@route err(404, "内容不存在或已被删除")
                if (str("what") == "fav") ok("on" to flip(p.favs), "n" to p.favs.size) else ok("on" to flip(p.subs), "n" to p.subs.size)
            }
            "follow" -> {
                if (db.users.none { it.id == id }) return@route err(404, "内容不存在或已被删除")
                if (id == user.id) return@route err(400, "不能关注自己")
                val on = if (f.follows.remove(user.id to id)) false else { f.follows += user.id to id; true }
                ok("on" to on, "n" to f.follows.count { it.second == id })
            }
            else -> err(400, "未知操作")
        }
    }

    route("POST", "bbs/report/") {
        val reason = str("reason").orEmpty()
        if (f.reasons.none { it.first == reason }) return@route err(400, "请选择举报原因")
        val post = body.get("post")?.asInt?.takeIf { id -> f.posts.any { it.id == id && it.status == "published" } }
        val reply = body.get("reply")?.asInt?.takeIf { id -> f.replies.any { it.id == id && !it.deleted } }
        if (post == null && reply == null) return@route err(404, "内容不存在或已被删除")
        f.reports += FReport(user.id, post, reply, reason, str("detail").orEmpty())
        ok()
    }

    route("GET", "bbs/users/") {
        val q = query("q")?.trim().orEmpty()
        ok("users" to db.users.filter { q.isEmpty() || it.username.contains(q, true) || nameOf(it.id).contains(q) }.map { userJson(it.id) })
    }

    // multipart: `file` and `accept` ("image" takes images only); the bytes are served back from `url`
    route("POST", "bbs/upload/") {
        val boundary = req.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary")
            ?: return@route err(400, "需要 multipart 表单")
        var file: Triple<String, String, ByteArray>? = null
        var accept = "any"
        MultipartReader(Buffer().write(req.body.clone().readByteArray()), boundary).use { r ->
            while (true) {
                val part = r.nextPart() ?: break
                val cd = part.headers["Content-Disposition"].orEmpty()
                val bytes = part.body.readByteArray()
                when (Regex("name=\"([^\"]*)\"").find(cd)?.groupValues?.get(1)) {
                    "file" -> file = Triple(Regex("filename=\"([^\"]*)\"").find(cd)?.groupValues?.get(1) ?: "file",
                        part.headers["Content-Type"] ?: "application/octet-stream", bytes)
                    "accept" -> accept = String(bytes).trim()
                }
            }
        }
        val (name, mime, bytes) = file ?: return@route err(400, "没有文件")
        if (bytes.isEmpty()) return@route err(400, "文件是空的")
        if (bytes.size > 20 shl 20) return@route err(413, "文件太大")
        val kind = Forum.kindOf(mime, bytes)
        if (accept == "image" && kind != "image") return@route err(400, "只能上传图片")
        val u = FUpload(f.newId(), user.id, name, if (kind == "image" && !mime.startsWith("image/")) "image/${Forum.imageExt(bytes)}" else mime, kind, bytes)
        f.uploads += u
        ok("url" to "/bbs/files/${u.id}/", "name" to name, "size" to bytes.size, "kind" to kind)
    }

    route("GET", "/bbs/files/{id}/", auth = false) {
        val u = f.uploads.firstOrNull { it.id.toString() == param("id") } ?: return@route err(404, "内容不存在或已被删除")
        MockResponse().setResponseCode(200).setHeader("Content-Type", u.mime).setBody(Buffer().write(u.bytes))
    }

    fun save(c: Call, p: FPost?): MockResponse = with(c) {
        val fm = form()
        val title = fm["title"].orEmpty().trim()
        val content = fm["content"].orEmpty()
        val catId = fm["category"]?.toIntOrNull() ?: 0
        val tags = fm["tags"].orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
        val draft = fm["action"] == "draft" && p?.status != "published"
        if (draft && title.isBlank() && content.isBlank()) return err(400, "标题和正文都是空的，没什么可保存的")
        if (!draft) publishError(title, catId, content, tags)?.let { return err(400, it) }
        if (tags.size > 5) return err(400, "最多 5 个标签")
        val post = p ?: FPost(f.newId(), user.id, "share", "", "", 0, emptyList(), "draft", now()).also { f.posts += it }
        if (p != null && p.status == "published") { post.edited = now(); post.editedBy = nameOf(user.id); post.revs++ }
        post.kind = if (fm["kind"] == "help") "help" else "share"
        post.title = title; post.content = content; post.catId = catId; post.tags = tags
        post.excerpt = fm["excerpt"].orEmpty()
        fm["ai_answer"]?.let { post.aiAnswer = it == "1" }
        if (draft) { post.created = now(); return ok("pid" to post.id, "draft" to true) }
        if (post.status != "published") { post.status = "published"; post.created = now(); post.active = post.created }
        ok("url" to "/bbs/p/${post.id}/", "id" to post.id, "draft" to false)
    }

    route("POST", "bbs/new/") { save(this, null) }

    route("POST", "bbs/p/{id}/edit/") {
        val p = f.posts.firstOrNull { it.id.toString() == param("id") && it.status != "deleted" } ?: return@route err(404, "内容不存在或已被删除")
        if (!canEdit(p, user) || (p.status == "draft" && p.author != user.id)) return@route err(403, "没有权限")
        save(this, p)
    }

    route("GET", "bbs/p/{id}/source/") {
        val p = visible(param("id"), user) ?: return@route err(404, "内容不存在或已被删除")
        if (!canEdit(p, user)) return@route err(403, "没有权限")
        ok("id" to p.id, "title" to p.title, "fmt" to "md", "kind" to p.kind, "content" to p.content,
            "category" to p.catId, "tags" to p.tags, "status" to p.status, "ai_answer" to p.aiAnswer)
    }

    route("POST", "bbs/p/{id}/publish/") {
        val p = f.posts.firstOrNull { it.id.toString() == param("id") && it.status == "draft" && it.author == user.id }
            ?: return@route err(404, "内容不存在或已被删除")
        publishError(p.title, p.catId, p.content, p.tags)?.let { return@route err(400, it) }
        p.status = "published"; p.created = now(); p.active = p.created
        ok("url" to "/bbs/p/${p.id}/", "id" to p.id)
    }

    route("GET", "bbs/drafts/") {
        ok("drafts" to f.posts.filter { it.status == "draft" && it.author == user.id }.sortedByDescending { it.created }.map {
            mapOf("id" to it.id, "title" to it.title, "fmt" to "md", "kind" to it.kind,
                "excerpt" to it.excerpt.ifBlank { plain(it).take(80) }, "category" to catJson(catOf(it)),
                "tags" to it.tags, "updated" to it.created)
        })
    }

    route("POST", "bbs/preview/") {
        val html = Forum.mdToHtml(form()["content"].orEmpty())
        ok("blocks" to Forum.blocks(html), "html" to html)
    }

    route("GET", "bbs/similar/") {
        val exclude = query("exclude")?.toIntOrNull() ?: 0
        ok("posts" to Forum.similar(f.posts.filter { it.status == "published" && it.id != exclude }, query("q").orEmpty()).take(5)
            .map { mapOf("id" to it.id, "title" to it.title, "replies" to liveReplies(it).size, "solved" to it.solved) })
    }

    route("GET", "bbs/tags/") {
        val q = query("q")?.trim()?.trimStart('#').orEmpty()
        ok("tags" to f.posts.filter { it.status == "published" }.flatMap { it.tags }.filter { it.contains(q, true) }
            .groupingBy { it }.eachCount().entries.sortedByDescending { it.value }.take(10).map { mapOf("name" to it.key, "n" to it.value) })
    }

    // The category whose posts share the most words with the text, and the stored tags the text names.
    route("POST", "bbs/ai/suggest/") {
        val text = str("title").orEmpty() + "\n" + str("content").orEmpty()
        val terms = Forum.terms(text)
        if (terms.isEmpty()) return@route err(400, "先写标题或正文再让 AI 推荐")
        val live = f.posts.filter { it.status == "published" }
        val cat = f.categories.map { c ->
            c to (live.filter { it.catId == c.id }.sumOf { p -> (Forum.terms(p.title + " " + p.tags.joinToString(" ") + " " + plain(p)) intersect terms).size } +
                3 * (Forum.terms(c.name + " " + c.desc) intersect terms).size)
        }.filter { it.second > 0 }.maxByOrNull { it.second }?.first
        val tags = live.flatMap { it.tags }.groupingBy { it }.eachCount().entries.sortedByDescending { it.value }
            .map { it.key }.filter { Forum.names(text, it) }.take(5)
        if (cat == null && tags.isEmpty()) return@route err(400, "没找到合适的分类和标签，多写几句再试")
        ok("category" to (cat?.id ?: 0), "category_name" to cat?.name, "tags" to tags)
    }

    route("GET", "bbs/u/{id}/") {
        val uid = param("id").toIntOrNull()
        val u = db.users.firstOrNull { it.id == uid } ?: return@route err(404, "内容不存在或已被删除")
        val mine = f.posts.filter { it.author == u.id && it.status == "published" }
        val myReplies = f.replies.filter { it.author == u.id && !it.deleted && f.posts.any { p -> p.id == it.post && p.status == "published" } }
        val accepted = f.posts.count { p -> p.acceptedId != 0 && myReplies.any { it.id == p.acceptedId } }
        val got = mine.sumOf { p -> p.reactions.values.sumOf { it.size } } + myReplies.sumOf { r -> r.reactions.values.sumOf { it.size } }
        val tab = query("tab") ?: "posts"
        val rows: List<Map<String, Any?>> = when (tab) {
            "replies" -> myReplies.sortedByDescending { it.created }.map { r ->
                mapOf("id" to r.id, "post" to r.post, "floor" to r.floor, "text" to Forum.text(r.html),
                    "title" to f.posts.first { it.id == r.post }.title, "created" to r.created)
            }
            "following" -> f.follows.filter { it.first == u.id }.map { userJson(it.second) }
            "followers" -> f.follows.filter { it.second == u.id }.map { userJson(it.first) }
            else -> mine.sortedByDescending { it.created }.map { postJson(it, user) }
        }
        val page = maxOf(1, query("page")?.toIntOrNull() ?: 1)
        ok("tab" to tab, "page" to page, "has_next" to (rows.size > page * replyPageSize),
            "rows" to rows.drop((page - 1) * replyPageSize).take(replyPageSize),
            "user" to mapOf("id" to u.id, "name" to nameOf(u.id), "avatar" to null, "bot" to false, "username" to u.username,
                "joined" to "2026-09", "active" to true, "is_me" to (u.id == user.id), "following" to ((user.id to u.id) in f.follows),
                "stats" to mapOf("posts" to mine.size, "replies" to myReplies.size, "accepted" to accepted, "reactions" to got,
                    "followers" to f.follows.count { it.second == u.id }, "following" to f.follows.count { it.first == u.id },
                    "reputation" to mine.size * 5 + myReplies.size * 2 + accepted * 15 + got, "featured" to mine.count { it.featured }),
                "badges" to listOf(
                    mapOf("key" to "first_post", "name" to "初来乍到", "desc" to "发布第一篇帖子", "on" to mine.isNotEmpty()),
                    mapOf("key" to "helper", "name" to "热心助人", "desc" to "回答被采纳", "on" to (accepted > 0)),
                    mapOf("key" to "featured", "name" to "精华作者", "desc" to "帖子被设为精华", "on" to mine.any { it.featured }),
                )))
    }

    // The forum WebView: whatever page it asks for under the web root (the root itself, the SSO entry
    // "/" + encoded path, forum pages; other areas' web paths stay theirs). An X-App-Token header with
    // a valid token signs the WebView in (a session cookie); later pages carry that cookie.
    route("GET", "/(?:|%2[Ff].*|&.*|bbs(?:/.*)?)", auth = false) {
        val appToken = req.getHeader("X-App-Token")
        val cookie = req.getHeader("Cookie")?.split(';')?.map { it.trim() }?.firstOrNull { it.startsWith("bbs_session=") }?.substringAfter('=')
        var uid = cookie?.let { f.webSessions[it] }
        var setCookie: String? = null
        appToken?.let { db.userByToken(it) }?.let { u ->
            val sid = "s" + f.newId() + java.util.UUID.randomUUID().toString().take(8)
            f.webSessions[sid] = u.id
            uid = u.id
            setCookie = "bbs_session=$sid; Path=/workstation/; HttpOnly"
        }
        val path = req.requestUrl?.encodedPath.orEmpty()
        f.webHits += FWebHit(path + (req.requestUrl?.encodedQuery?.let { "?$it" } ?: ""), appToken, cookie, uid)
        val who = uid?.let { nameOf(it) }
        val page = "<!doctype html><html><head><meta charset=\"utf-8\"><title>技术论坛</title></head><body>" +
            "<h1>技术论坛</h1><p>" + (if (who != null) "已登录：$who" else "未登录") + "</p>" +
            "<p>" + Forum.esc(URLDecoder.decode(path, "UTF-8")) + "</p><p><a href=\"/workstation/bbs/\">论坛首页</a></p></body></html>"
        MockResponse().setResponseCode(200).setHeader("Content-Type", "text/html; charset=utf-8").setBody(page)
            .apply { setCookie?.let { setHeader("Set-Cookie", it) } }
    }
}

/** Text helpers of the forum stand-in: Markdown to HTML, HTML to the app's blocks, word overlap. */
internal object Forum {
    fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
    private fun unesc(s: String) = s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&nbsp;", " ").replace("&amp;", "&")

    /** Inline Markdown: images, links, code, bold, italic. */
    private fun inline(s: String): String = esc(s)
        .replace(Regex("!\\[([^\\]]*)]\\(([^)\\s]+)\\)"), "<img src=\"$2\" alt=\"$1\">")
        .replace(Regex("\\[([^\\]]+)]\\(([^)\\s]+)\\)"), "<a href=\"$2\">$1</a>")
        .replace(Regex("`([^`]+)`"), "<code>$1</code>")
        .replace(Regex("\\*\\*([^*]+)\\*\\*"), "<strong>$1</strong>")
        .replace(Regex("\\*([^*]+)\\*"), "<em>$1</em>")

    /** A small Markdown: headings, fenced code, quotes, lists, rules, raw HTML lines, paragraphs. */
    fun mdToHtml(md: String): String {
        val out = StringBuilder()
        val lines = md.replace("\r", "").lines()
        var i = 0
        val para = mutableListOf<String>()
        fun flush() { if (para.isNotEmpty()) { out.append("<p>").append(para.joinToString("<br>") { inline(it) }).append("</p>"); para.clear() } }
        while (i < lines.size) {
            val l = lines[i]
            val t = l.trim()
            when {
                t.startsWith("```") -> {
                    flush()
                    val code = mutableListOf<String>()
                    i++
                    while (i < lines.size && !lines[i].trim().startsWith("```")) code += lines[i++]
                    out.append("<pre><code class=\"language-${esc(t.removePrefix("```").trim())}\">").append(esc(code.joinToString("\n"))).append("</code></pre>")
                }
                t.isEmpty() -> flush()
                Regex("^#{1,6} ").containsMatchIn(t) -> { flush(); val n = t.takeWhile { it == '#' }.length; out.append("<h$n>").append(inline(t.drop(n).trim())).append("</h$n>") }
                t == "---" || t == "***" -> { flush(); out.append("<hr>") }
                t.startsWith(">") -> { flush(); out.append("<blockquote><p>").append(inline(t.removePrefix(">").trim())).append("</p></blockquote>") }
                Regex("^([-*]|\\d+\\.) ").containsMatchIn(t) -> {
                    flush()
                    val ordered = t[0].isDigit()
                    out.append(if (ordered) "<ol>" else "<ul>")
                    while (i < lines.size && Regex("^([-*]|\\d+\\.) ").containsMatchIn(lines[i].trim())) {
                        out.append("<li>").append(inline(lines[i].trim().substringAfter(' ').trim())).append("</li>"); i++
                    }
                    out.append(if (ordered) "</ol>" else "</ul>")
                    continue
                }
                t.startsWith("<") -> { flush(); out.append(t) }
                else -> para += t
            }
            i++
        }
        flush()
        return out.toString()
    }

    private class Node(val tag: String, val attrs: Map<String, String>, val kids: MutableList<Node> = mutableListOf(), val text: String? = null)

    private val voids = setOf("img", "br", "hr", "source", "input", "meta")

    private fun parse(html: String): Node {
        val root = Node("root", emptyMap())
        val stack = ArrayDeque(listOf(root))
        var pos = 0
        for (m in Regex("<(/?)([a-zA-Z0-9]+)([^>]*)>").findAll(html)) {
            if (m.range.first > pos) stack.last().kids += Node("#text", emptyMap(), text = unesc(html.substring(pos, m.range.first)))
            pos = m.range.last + 1
            val tag = m.groupValues[2].lowercase()
            if (m.groupValues[1] == "/") {
                val at = stack.indexOfLast { it.tag == tag }
                if (at > 0) while (stack.size > at) stack.removeLast()
            } else {
                val attrs = Regex("([a-zA-Z-]+)=\"([^\"]*)\"").findAll(m.groupValues[3]).associate { it.groupValues[1] to unesc(it.groupValues[2]) }
                val n = Node(tag, attrs)
                stack.last().kids += n
                if (tag !in voids && !m.groupValues[3].endsWith("/")) stack.addLast(n)
            }
        }
        if (pos < html.length) stack.last().kids += Node("#text", emptyMap(), text = unesc(html.substring(pos)))
        return root
    }

    private fun spans(n: Node, style: Map<String, Any> = emptyMap(), out: MutableList<Map<String, Any?>> = mutableListOf()): MutableList<Map<String, Any?>> {
        for (k in n.kids) when (k.tag) {
            "#text" -> if (k.text!!.isNotEmpty()) out += mapOf("x" to k.text) + style
            "br" -> out += mapOf("x" to "\n") + style
            "strong", "b" -> spans(k, style + ("b" to 1), out)
            "em", "i" -> spans(k, style + ("i" to 1), out)
            "u" -> spans(k, style + ("u" to 1), out)
            "code" -> spans(k, style + ("c" to 1), out)
            "a" -> spans(k, style + (k.attrs["data-uid"]?.toIntOrNull()?.let { "m" to it } ?: ("a" to (k.attrs["href"] ?: ""))), out)
            "img" -> {}
            else -> spans(k, style, out)
        }
        return out
    }

    private fun images(n: Node): List<Node> = n.kids.flatMap { if (it.tag == "img") listOf(it) else images(it) }

    private fun blocksOf(n: Node): List<Map<String, Any?>> = n.kids.flatMap { k ->
        when (k.tag) {
            "#text" -> if (k.text!!.isBlank()) emptyList() else listOf(mapOf("t" to "p", "s" to listOf(mapOf("x" to k.text.trim()))))
            "h1", "h2", "h3", "h4", "h5", "h6" -> listOf(mapOf("t" to "h", "l" to k.tag[1].digitToInt(), "s" to spans(k)))
            "p", "div" -> {
                val attach = k.kids.firstOrNull { it.tag == "a" && it.attrs["class"] == "mtc-attach" }
                if (attach != null) listOf(mapOf("t" to "attach", "href" to attach.attrs["href"], "src" to attach.attrs["href"],
                    "name" to text(Node("x", emptyMap(), attach.kids.filter { it.tag == "#text" }.toMutableList())).trim(),
                    "size" to text(Node("x", emptyMap(), attach.kids.filter { it.tag == "small" }.toMutableList())).trim()))
                else {
                    val s = spans(k).filter { (it["x"] as String).isNotBlank() || it["x"] == "\n" }
                    (if (s.any { (it["x"] as String).isNotBlank() }) listOf(mapOf("t" to "p", "s" to spans(k))) else emptyList()) +
                        images(k).map { mapOf("t" to "img", "src" to it.attrs["src"], "alt" to it.attrs["alt"]) }
                }
            }
            "img" -> listOf(mapOf("t" to "img", "src" to k.attrs["src"], "alt" to k.attrs["alt"]))
            "hr" -> listOf(mapOf("t" to "hr"))
            "blockquote" -> listOf(mapOf("t" to "quote", "b" to blocksOf(k)))
            "pre" -> listOf(mapOf("t" to "code", "text" to text(k),
                "lang" to (k.kids.firstOrNull { it.tag == "code" }?.attrs?.get("class")?.removePrefix("language-") ?: "")))
            "ul", "ol" -> listOf(mapOf("t" to "list", "o" to (k.tag == "ol"),
                "items" to k.kids.filter { it.tag == "li" }.map { li -> listOf(mapOf("t" to "p", "s" to spans(li))) }))
            "video", "audio" -> listOf(mapOf("t" to k.tag, "src" to k.attrs["src"]))
            else -> blocksOf(k)
        }
    }

    /** The app's blocks (BBlock) for some HTML. */
    fun blocks(html: String): List<Map<String, Any?>> = blocksOf(parse(html))

    private fun text(n: Node): String = n.kids.joinToString("") { if (it.tag == "#text") it.text!! else text(it) }
    fun text(html: String): String =
        text(parse(html.replace(Regex("<br>|</(p|h\\d|li|pre|blockquote)>"), "$0 "))).replace(Regex("\\s+"), " ").trim()

    fun firstImage(html: String): String? = images(parse(html)).firstOrNull()?.attrs?.get("src")

    /** Some text around the first place [q] occurs. */
    fun snippet(text: String, q: String): String? {
        val at = text.indexOf(q, ignoreCase = true).takeIf { it >= 0 } ?: return null
        return (if (at > 20) "…" else "") + text.substring(maxOf(0, at - 20), minOf(text.length, at + q.length + 40))
    }

    /** Words of the text: latin words and numbers lower-cased, Chinese as two-character pieces. */
    fun terms(s: String): Set<String> {
        val out = mutableSetOf<String>()
        Regex("[A-Za-z0-9][A-Za-z0-9+\\-]*").findAll(s).forEach { if (it.value.length >= 2) out += it.value.lowercase() }
        Regex("[\\u4e00-\\u9fff]+").findAll(s).forEach { m -> m.value.windowed(2).forEach { out += it } }
        return out
    }

    /** Whether [text] names [tag]: latin tags as whole words ("R" is not the r of "Seurat"). */
    fun names(text: String, tag: String) =
        Regex("(?<![A-Za-z0-9])" + Regex.escape(tag) + "(?![A-Za-z0-9])", RegexOption.IGNORE_CASE).containsMatchIn(text)

    /** Posts whose titles (and tags) share words with [q], most shared first. */
    fun similar(posts: List<FPost>, q: String): List<FPost> {
        val t = terms(q)
        return posts.map { it to (terms(it.title + " " + it.tags.joinToString(" ")) intersect t).size }
            .filter { it.second > 0 }.sortedByDescending { it.second }.map { it.first }
    }

    fun imageExt(b: ByteArray): String? = when {
        b.size > 3 && b[0] == 0x89.toByte() && b[1] == 'P'.code.toByte() -> "png"
        b.size > 2 && b[0] == 0xFF.toByte() && b[1] == 0xD8.toByte() -> "jpeg"
        b.size > 3 && String(b, 0, 3) == "GIF" -> "gif"
        b.size > 11 && String(b, 8, 4) == "WEBP" -> "webp"
        else -> null
    }

    fun kindOf(mime: String, b: ByteArray): String = when {
        mime.startsWith("image/") || imageExt(b) != null -> "image"
        mime.startsWith("video/") -> "video"
        mime.startsWith("audio/") -> "audio"
        else -> "file"
    }
}
