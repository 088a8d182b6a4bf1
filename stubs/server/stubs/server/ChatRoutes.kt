/*
 * STAND-IN for the lab server (see StubServer.kt): chat, API.md §2.12. Messages are kept per
 * conversation; `chat/poll/` is a long-poll that answers as soon as something newer than the
 * client's cursor or revision exists for that user, or empty after a while. Uploaded files live in
 * memory and are served back under `chat/file/{id}/` (favourites and forwarded records under their
 * own paths). Every change bumps `version`, the poll's `v`; a changed message carries the version
 * it changed at, so a poll resends it.
 */
package stubs.server

import com.google.gson.JsonElement
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

class ChatConv(val id: Int, val kind: String, var title: String?, val members: MutableList<Int>, var owner: Int?)

class ChatMessage(
    val id: Int, val conv: Int, val sender: Int, val kind: String, val at: Long,
    val text: String?, val cid: String?, val replyTo: Int? = null,
    val mentions: List<Any>? = null, val file: Int? = null, val dur: Double? = null,
    /** the forwarded messages a merged "record" message stands for */
    val record: ChatRecord? = null,
) {
    var recalled = false
    /** the version this message last changed at */
    var rev = 0L
}

/** An uploaded file, kept in memory. */
class ChatFile(val id: Int, val name: String, val mime: String, val bytes: ByteArray)

/** A merged forward: its title and a frozen copy of each message, as items with their own ids. */
class ChatRecord(val title: String, val items: List<ChatRecordItem>)

class ChatRecordItem(val id: Int, val source: ChatMessage, val senderName: String)

/** One user's favourite: a copy of a message (or a record item) as it was saved. */
class ChatFavItem(
    val id: Int, val owner: Int, val source: ChatMessage, val srcTitle: String, val at: Long,
    /** the message id or record item id it was saved from, for "already saved" */
    val key: String,
)

class ChatData {
    val convs = mutableListOf(
        ChatConv(1, "direct", null, mutableListOf(1, 2), null),
        ChatConv(2, "group", "课题组", mutableListOf(1, 2, 3), 1),
    )
    val messages = mutableListOf(ChatMessage(1, 1, 2, "text", System.currentTimeMillis() - 3_600_000, "明天的组会记得带数据", "seed-1"))
    /** conv -> user -> id of the last message that user has read */
    val reads = mutableMapOf(1 to mutableMapOf(1 to 0, 2 to 1))
    /** changes to conversations (reads, new ones) since start, for poll's `v` */
    var version = 1L

    val files = mutableListOf<ChatFile>()
    val favs = mutableListOf<ChatFavItem>()
    val recordItems = mutableListOf<ChatRecordItem>()
    /** user -> conv ids pinned / muted / removed from the list (until something new arrives) */
    val pinned = mutableMapOf<Int, MutableSet<Int>>()
    val muted = mutableMapOf<Int, MutableSet<Int>>()
    val removed = mutableMapOf<Int, MutableSet<Int>>()
    /** conv -> user -> last message id cleared from that user's history */
    val cleared = mutableMapOf<Int, MutableMap<Int, Int>>()
    /** user -> message id -> version it was hidden at */
    val hidden = mutableMapOf<Int, MutableMap<Int, Long>>()
    /** conv -> user -> when that user last typed */
    val typing = mutableMapOf<Int, MutableMap<Int, Long>>()
    val invisible = mutableSetOf<Int>()
    /** message id -> the transcript made for it */
    val transcripts = mutableMapOf<Int, String>()
    private var nextId = 100

    fun newId() = ++nextId

    init {
        // The group's history: more than one page (50) of older messages, all read.
        val start = System.currentTimeMillis() - 86_400_000
        for (i in 1..60) messages += ChatMessage(1 + i, 2, if (i % 2 == 0) 1 else 2 + i % 4 / 2, "text",
            start + i * 60_000L, "课题组历史消息 $i", "seed-g$i")
        reads[2] = mutableMapOf(1 to 61, 2 to 61, 3 to 61)
    }
}

internal fun StubServer.chatRoutes() {
    val chat = db.chat
    val pollWaitMs = (System.getProperty("stub.pollWaitMs") ?: "20000").toLong()

    fun name(id: Int) = db.users.firstOrNull { it.id == id }?.let { it.lastName + it.firstName } ?: "成员$id"

    fun userJson(u: User) = mapOf("id" to u.id, "name" to u.lastName + u.firstName, "username" to u.username,
        "avatar" to "", "online" to (db.tokens.containsValue(u.id) && u.id !in chat.invisible), "seen" to 0,
        "active" to true, "visible" to (u.id !in chat.invisible), "staff" to u.staff)

    fun fileFields(m: ChatMessage, url: String): Map<String, Any?> = chat.files.firstOrNull { it.id == m.file }
        ?.let { mapOf("name" to it.name, "size" to it.bytes.size.toLong(), "mime" to it.mime, "url" to url) }
        ?: emptyMap()

    fun msgJson(m: ChatMessage): Map<String, Any?> = mapOf("id" to m.id, "conv" to m.conv, "sender" to m.sender,
        "kind" to m.kind, "at" to m.at, "cid" to m.cid, "recalled" to m.recalled,
        "text" to m.text.takeIf { !m.recalled }, "dur" to m.dur, "mentions" to m.mentions,
        "record" to m.record?.let { r ->
            mapOf("count" to r.items.size, "lines" to r.items.take(4).map { "${it.senderName}: ${it.source.text ?: "[${it.source.kind}]"}" })
        },
        "reply" to m.replyTo?.let { r -> chat.messages.firstOrNull { it.id == r } }?.let {
            mapOf("id" to it.id, "name" to name(it.sender), "sender" to it.sender, "kind" to it.kind,
                "text" to if (it.recalled) "撤回了一条消息" else it.text ?: chat.files.firstOrNull { f -> f.id == it.file }?.name)
        }) + if (m.recalled) emptyMap() else fileFields(m, "/workstation/api/v1/chat/file/${m.id}/")

    fun member(id: Int?, me: Int) = chat.convs.firstOrNull { it.id == id && me in it.members }

    fun clearedAt(conv: Int, me: Int) = chat.cleared[conv]?.get(me) ?: 0

    /** What [me] sees of a conversation: not cleared, not hidden. */
    fun visible(conv: Int, me: Int): List<ChatMessage> {
        val cut = clearedAt(conv, me)
        val hid = chat.hidden[me].orEmpty()
        return chat.messages.filter { it.conv == conv && it.id > cut && it.id !in hid }.sortedBy { it.id }
    }

    fun convTitle(c: ChatConv, me: Int) =
        if (c.kind == "group") c.title ?: "群聊" else c.members.firstOrNull { it != me }?.let(::name) ?: "聊天"

    fun convJson(c: ChatConv, me: Int): Map<String, Any?> {
        val msgs = visible(c.id, me)
        val read = chat.reads[c.id]?.get(me) ?: 0
        val unread = msgs.filter { it.id > read && it.sender != me && it.kind != "system" && !it.recalled }
        return mapOf("id" to c.id, "kind" to c.kind, "title" to c.title, "members" to c.members,
            "at" to (msgs.maxOfOrNull { it.at } ?: 0L), "unread" to unread.size,
            "mentioned" to unread.any { m -> m.mentions.orEmpty().any { it.toString() == "all" || it.toString() == "$me" } },
            "last" to msgs.lastOrNull()?.let(::msgJson), "read" to read, "owner" to c.owner,
            "pinned" to (c.id in chat.pinned[me].orEmpty()), "cleared" to clearedAt(c.id, me),
            "peer" to if (c.kind == "direct") c.members.firstOrNull { it != me } else null)
    }

    fun myConvs(me: Int) = chat.convs.filter { me in it.members && it.id !in chat.removed[me].orEmpty() }

    fun receipts(me: Int) = chat.convs.filter { me in it.members }
        .associate { c -> c.id.toString() to (chat.reads[c.id] ?: emptyMap()).mapKeys { it.key.toString() } }

    fun cursor() = chat.messages.maxOfOrNull { it.id } ?: 0

    /** Records a change: wakes every waiting poll. */
    fun changed() {
        chat.version++
        (db as Object).notifyAll()
    }

    /** Stores a new message in [c] (it comes back to the list of whoever had removed [c]). */
    fun post(c: ChatConv, m: ChatMessage): ChatMessage {
        chat.messages += m
        m.rev = chat.version + 1
        chat.removed.values.forEach { it -= c.id }
        if (m.kind != "system") chat.reads.getOrPut(c.id) { mutableMapOf() }[m.sender] = m.id
        changed()
        return m
    }

    fun system(c: ChatConv, text: String) =
        post(c, ChatMessage(cursor() + 1, c.id, user0(c), "system", System.currentTimeMillis(), text, null))

    fun okJson(vararg pairs: Pair<String, Any?>) = json(200, mapOf("ok" to true, *pairs))
    fun err(text: String, status: Int = 400) = json(status, mapOf("ok" to false, "error" to text))
    fun ints(el: JsonElement?): List<Int> = el?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull { runCatching { it.asInt }.getOrNull() }.orEmpty()

    /** A file's bytes, with `Range: bytes=a-b` answered as 206 (players ask for ranges). */
    fun Call.serve(f: ChatFile?): MockResponse {
        f ?: return err("文件不存在", 404)
        val range = Regex("bytes=(\\d*)-(\\d*)").find(req.getHeader("Range").orEmpty())
        val resp = MockResponse().setHeader("Content-Type", f.mime).setHeader("Accept-Ranges", "bytes")
        if (range == null || f.bytes.isEmpty()) return resp.setResponseCode(200).setBody(Buffer().write(f.bytes))
        val from = range.groupValues[1].toIntOrNull() ?: 0
        val to = minOf(range.groupValues[2].toIntOrNull() ?: (f.bytes.size - 1), f.bytes.size - 1)
        if (from > to) return resp.setResponseCode(416)
        return resp.setResponseCode(206).setHeader("Content-Range", "bytes $from-$to/${f.bytes.size}")
            .setBody(Buffer().write(f.bytes, from, to - from + 1))
    }

    route("GET", "chat/bootstrap/") {
        json(200, mapOf("ok" to true, "me" to user.id, "invisible" to (user.id in chat.invisible),
            "users" to db.users.map(::userJson),
            "convs" to myConvs(user.id).map { convJson(it, user.id) },
            "cursor" to cursor(), "ut" to 0, "v" to chat.version, "receipts" to receipts(user.id),
            "recall_seconds" to 120, "max_file" to MAX_FILE, "muted" to chat.muted[user.id].orEmpty().toList(),
            "now" to System.currentTimeMillis()))
    }

    route("GET", "chat/poll/") {
        val since = query("cursor")?.toIntOrNull() ?: 0
        val v = query("v")?.toLongOrNull() ?: 0
        val me = user.id
        val deadline = System.currentTimeMillis() + pollWaitMs
        fun fresh() = chat.messages.filter { (it.id > since || it.rev > v) && member(it.conv, me) != null &&
            it.id > clearedAt(it.conv, me) && it.id !in chat.hidden[me].orEmpty() }
        // waits on the db monitor (released while waiting); every change notifies it
        while (fresh().isEmpty() && chat.version == v) {
            val left = deadline - System.currentTimeMillis()
            if (left <= 0) break
            (db as Object).wait(left)
        }
        val now = System.currentTimeMillis()
        val mine = myConvs(me)
        json(200, mapOf("ok" to true, "v" to chat.version, "cursor" to cursor(), "ut" to 0,
            "messages" to fresh().sortedBy { it.id }.map(::msgJson),
            "hidden" to chat.hidden[me].orEmpty().filterValues { it > v }.keys,
            "cleared" to mine.associate { it.id.toString() to clearedAt(it.id, me) }.filterValues { it > 0 },
            "convs" to if (chat.version != v) mine.map { convJson(it, me) } else emptyList(),
            "mine" to mine.map { it.id },
            "receipts" to receipts(me),
            "typing" to mine.associate { c ->
                c.id.toString() to chat.typing[c.id].orEmpty().filter { it.key != me && now - it.value < 5_000 }.keys.toList()
            }.filterValues { it.isNotEmpty() },
            "online" to db.users.filter { db.tokens.containsValue(it.id) && it.id !in chat.invisible }.map { it.id },
            "invisible" to (me in chat.invisible), "now" to now))
    }

    route("GET", "chat/messages/") {
        val conv = member(query("conv")?.toIntOrNull(), user.id) ?: return@route err("会话不存在", 404)
        val before = query("before")?.toIntOrNull() ?: Int.MAX_VALUE
        val older = visible(conv.id, user.id).filter { it.id < before }
        json(200, mapOf("ok" to true, "messages" to older.takeLast(50).map(::msgJson), "more" to (older.size > 50),
            "read" to (chat.reads[conv.id]?.get(user.id) ?: 0)))
    }

    route("POST", "chat/send/") {
        val conv = member(body.get("conv")?.asInt, user.id) ?: return@route err("会话不存在")
        val text = str("text")?.trim().orEmpty()
        if (text.isEmpty()) return@route err("消息不能为空")
        val mentions = body.get("mentions")?.takeIf { it.isJsonArray }?.asJsonArray
            ?.map { if (it.asString == "all") "all" else it.asInt }
        val reply = body.get("reply_to")?.takeIf { !it.isJsonNull }?.asInt
        val m = post(conv, ChatMessage(cursor() + 1, conv.id, user.id, "text", System.currentTimeMillis(), text,
            str("cid"), reply, mentions))
        okJson("message" to msgJson(m))
    }

    // multipart: conv, cid, file, optional kind ("voice") and duration (seconds)
    route("POST", "chat/upload/") {
        val boundary = req.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary")
            ?: return@route err("需要 multipart 表单")
        val fields = mutableMapOf<String, String>()
        var file: ChatFile? = null
        MultipartReader(Buffer().write(req.body.clone().readByteArray()), boundary).use { r ->
            while (true) {
                val part = r.nextPart() ?: break
                val cd = part.headers["Content-Disposition"].orEmpty()
                val name = Regex("name=\"([^\"]*)\"").find(cd)?.groupValues?.get(1)
                val bytes = part.body.readByteArray()
                val filename = Regex("filename=\"([^\"]*)\"").find(cd)?.groupValues?.get(1)
                if (name == "file") file = ChatFile(chat.newId(), filename?.substringAfterLast('/') ?: "file",
                    part.headers["Content-Type"] ?: "application/octet-stream", bytes)
                else if (name != null) fields[name] = String(bytes)
            }
        }
        val conv = member(fields["conv"]?.toIntOrNull(), user.id) ?: return@route err("会话不存在")
        val f = file ?: return@route err("没有收到文件")
        if (f.bytes.size > MAX_FILE) return@route err("文件不能超过 ${MAX_FILE / 1048576} MB")
        chat.files += f
        val kind = when {
            fields["kind"] == "voice" -> "voice"
            f.mime.startsWith("image/") -> "image"
            else -> "file"
        }
        val m = post(conv, ChatMessage(cursor() + 1, conv.id, user.id, kind, System.currentTimeMillis(), null,
            fields["cid"], file = f.id, dur = fields["duration"]?.toDoubleOrNull()))
        okJson("message" to msgJson(m))
    }

    // a message's file, by message id (the url messages carry)
    route("GET", "chat/file/{id}/") {
        val m = chat.messages.firstOrNull { it.id == param("id").toIntOrNull() && !it.recalled && member(it.conv, user.id) != null }
        serve(chat.files.firstOrNull { it.id == m?.file })
    }

    route("POST", "chat/typing/") {
        val conv = member(body.get("conv")?.asInt, user.id) ?: return@route err("会话不存在")
        chat.typing.getOrPut(conv.id) { mutableMapOf() }[user.id] = System.currentTimeMillis()
        changed()
        okJson()
    }

    route("POST", "chat/read/") {
        val conv = member(body.get("conv")?.asInt, user.id) ?: return@route err("会话不存在")
        chat.reads.getOrPut(conv.id) { mutableMapOf() }[user.id] = chat.messages.filter { it.conv == conv.id }.maxOfOrNull { it.id } ?: 0
        changed()
        okJson()
    }

    route("POST", "chat/open/") {
        val peer = db.users.firstOrNull { it.id == body.get("user")?.asInt }
            ?: return@route err("用户不存在")
        val conv = chat.convs.firstOrNull { it.kind == "direct" && it.members.toSet() == setOf(user.id, peer.id) }
            ?: ChatConv((chat.convs.maxOfOrNull { it.id } ?: 0) + 1, "direct", null, mutableListOf(user.id, peer.id), null)
                .also { chat.convs += it }
        chat.removed[user.id]?.remove(conv.id)
        changed()
        okJson("conv" to convJson(conv, user.id))
    }

    route("POST", "chat/recall/") {
        val m = chat.messages.firstOrNull { it.id == body.get("id")?.asInt && member(it.conv, user.id) != null }
            ?: return@route err("消息不存在")
        if (m.sender != user.id) return@route err("只能撤回自己的消息")
        if (m.recalled) return@route err("消息已撤回")
        if (System.currentTimeMillis() - m.at > 120_000) return@route err("超过 2 分钟，不能撤回")
        m.recalled = true
        m.rev = chat.version + 1
        changed()
        okJson("message" to msgJson(m), "text" to m.text)
    }

    route("POST", "chat/hide/") {
        val mine = chat.hidden.getOrPut(user.id) { mutableMapOf() }
        ints(body.get("ids")).filter { id -> chat.messages.any { it.id == id && member(it.conv, user.id) != null } }
            .forEach { mine[it] = chat.version + 1 }
        changed()
        okJson()
    }

    route("POST", "chat/flags/") {
        val conv = member(body.get("conv")?.asInt, user.id) ?: return@route err("会话不存在")
        fun flag(key: String, set: MutableMap<Int, MutableSet<Int>>) = body.get(key)?.takeIf { !it.isJsonNull }?.asBoolean?.let { on ->
            set.getOrPut(user.id) { mutableSetOf() }.let { if (on) it += conv.id else it -= conv.id }
        }
        flag("muted", chat.muted)
        flag("pinned", chat.pinned)
        changed()
        okJson()
    }

    // clear my history of a conversation; with remove, also take it off my list
    route("POST", "chat/clear/") {
        val conv = member(body.get("conv")?.asInt, user.id) ?: return@route err("会话不存在")
        chat.cleared.getOrPut(conv.id) { mutableMapOf() }[user.id] = chat.messages.filter { it.conv == conv.id }.maxOfOrNull { it.id } ?: 0
        if (body.get("remove")?.asBoolean == true) chat.removed.getOrPut(user.id) { mutableSetOf() } += conv.id
        changed()
        okJson()
    }

    route("POST", "chat/status/") {
        val on = body.get("invisible")?.asBoolean ?: return@route err("缺少 invisible")
        if (on) chat.invisible += user.id else chat.invisible -= user.id
        changed()
        okJson("invisible" to on)
    }

    // ---- forward: each message copied, or all merged into one "record" message ----
    route("POST", "chat/forward/") {
        val ids = ints(body.get("msg_ids") ?: body.get("ids"))
        val targets = ints(body.get("target_convs") ?: body.get("convs")).mapNotNull { member(it, user.id) }
        if (ids.isEmpty() || targets.isEmpty()) return@route err("请选择要转发的消息和会话")
        val found = ids.mapNotNull { id -> chat.messages.firstOrNull { it.id == id && member(it.conv, user.id) != null && !it.recalled && it.kind != "system" } }
            .sortedBy { it.id }
        val out = mutableListOf<ChatMessage>()
        if (body.get("merge")?.asBoolean == true) {
            if (found.isNotEmpty()) for (t in targets) {
                val src = member(found.first().conv, user.id)!!
                val title = if (src.kind == "group") "${convTitle(src, user.id)}的聊天记录"
                    else src.members.joinToString("和") { name(it) } + "的聊天记录"
                val items = found.map { ChatRecordItem(chat.newId(), it, name(it.sender)) }
                chat.recordItems += items
                out += post(t, ChatMessage(cursor() + 1, t.id, user.id, "record", System.currentTimeMillis(), title,
                    null, record = ChatRecord(title, items)))
            }
        } else for (t in targets) for (m in found) {
            out += post(t, ChatMessage(cursor() + 1, t.id, user.id, m.kind, System.currentTimeMillis(), m.text, null,
                file = m.file, dur = m.dur, record = m.record))
        }
        okJson("messages" to out.map(::msgJson), "failed" to (ids.size - found.size) * targets.size)
    }

    route("GET", "chat/record/{mid}/") {
        val m = chat.messages.firstOrNull { it.id == param("mid").toIntOrNull() && member(it.conv, user.id) != null }
        val r = m?.record ?: return@route err("聊天记录不存在", 404)
        okJson("title" to r.title, "items" to r.items.map { item ->
            val s = item.source
            mapOf("id" to item.id, "kind" to s.kind, "text" to s.text, "dur" to s.dur, "sender" to s.sender,
                "sender_name" to item.senderName, "at" to s.at) + fileFields(s, "/workstation/api/v1/chat/record/file/${item.id}/")
        })
    }

    route("GET", "chat/record/file/{id}/") {
        val item = chat.recordItems.firstOrNull { it.id == param("id").toIntOrNull() }
        serve(chat.files.firstOrNull { it.id == item?.source?.file })
    }

    // ---- favourites ----
    fun favJson(f: ChatFavItem): Map<String, Any?> {
        val s = f.source
        return mapOf("id" to f.id, "kind" to s.kind, "text" to s.text, "dur" to s.dur, "src_sender" to s.sender,
            "src_title" to f.srcTitle, "src_at" to s.at, "at" to f.at) + fileFields(s, "/workstation/api/v1/chat/fav/file/${f.id}/")
    }

    route("POST", "chat/fav/add/") {
        val item = body.get("item")?.takeIf { !it.isJsonNull }?.asInt?.let { id -> chat.recordItems.firstOrNull { it.id == id } }
        val msg = item?.source ?: chat.messages.firstOrNull { it.id == body.get("id")?.asInt && member(it.conv, user.id) != null }
            ?: return@route err("消息不存在")
        if (msg.recalled || msg.kind == "system") return@route err("这条消息不能收藏")
        val key = if (item != null) "item:${item.id}" else "msg:${msg.id}"
        chat.favs.firstOrNull { it.owner == user.id && it.key == key }?.let { return@route okJson("fav" to favJson(it), "dup" to true) }
        val title = if (item != null) "聊天记录" else convTitle(member(msg.conv, user.id)!!, user.id)
        val fav = ChatFavItem(chat.newId(), user.id, msg, title, System.currentTimeMillis(), key)
        chat.favs += fav
        okJson("fav" to favJson(fav), "dup" to false)
    }

    route("GET", "chat/fav/list/") {
        val kind = query("kind")
        val before = query("before")?.toIntOrNull() ?: Int.MAX_VALUE
        val all = chat.favs.filter { f ->
            val video = f.source.kind == "file" && chat.files.firstOrNull { it.id == f.source.file }?.mime?.startsWith("video/") == true
            f.owner == user.id && f.id < before && when (kind) {
                null, "" -> true
                "video" -> video
                "file" -> f.source.kind == "file" && !video
                else -> f.source.kind == kind
            }
        }.sortedByDescending { it.id }
        okJson("favs" to all.take(20).map(::favJson), "more" to (all.size > 20))
    }

    route("POST", "chat/fav/remove/") {
        val ids = ints(body.get("ids")).toSet()
        chat.favs.removeAll { it.owner == user.id && it.id in ids }
        okJson()
    }

    route("GET", "chat/fav/file/{id}/") {
        val f = chat.favs.firstOrNull { it.id == param("id").toIntOrNull() && it.owner == user.id }
        serve(chat.files.firstOrNull { it.id == f?.source?.file })
    }

    // ---- search: newest first, 200 messages scanned a call; `next` continues below the last scanned ----
    route("GET", "chat/search/") {
        val q = query("q")?.trim()?.lowercase().orEmpty()
        val kind = query("kind")
        val conv = query("conv")?.toIntOrNull()
        if (q.isEmpty() && kind == null) return@route err("请输入关键词")
        val before = query("before")?.toIntOrNull() ?: Int.MAX_VALUE
        val pool = (if (conv != null) listOfNotNull(member(conv, user.id)) else myConvs(user.id))
            .flatMap { visible(it.id, user.id) }.filter { it.id < before && !it.recalled && it.kind != "system" }
            .sortedByDescending { it.id }
        val scanned = pool.take(200)
        val hits = scanned.filter { m ->
            val file = chat.files.firstOrNull { it.id == m.file }
            val video = m.kind == "file" && file?.mime?.startsWith("video/") == true
            (q.isEmpty() || (m.text ?: file?.name ?: "").lowercase().contains(q)) && when (kind) {
                null -> true
                "video" -> video
                "file" -> m.kind == "file" && !video
                else -> m.kind == kind
            }
        }
        okJson("messages" to hits.map(::msgJson), "more" to (pool.size > scanned.size),
            "next" to (scanned.lastOrNull()?.id ?: 0), "scanned" to scanned.size)
    }

    // ---- groups ----
    route("POST", "chat/group/") {
        val title = str("title")?.trim().orEmpty()
        val members = (listOf(user.id) + ints(body.get("members"))).distinct().filter { id -> db.users.any { it.id == id } }
        if (title.isEmpty()) return@route err("请填写群名")
        if (members.size < 2) return@route err("至少选择一位成员")
        val c = ChatConv((chat.convs.maxOfOrNull { it.id } ?: 0) + 1, "group", title.take(100), members.toMutableList(), user.id)
        chat.convs += c
        system(c, "${name(user.id)} 创建了群聊「${c.title}」")
        okJson("conv" to convJson(c, user.id))
    }

    route("POST", "chat/group/update/") {
        val c = member(body.get("conv")?.asInt, user.id)?.takeIf { it.kind == "group" } ?: return@route err("群聊不存在")
        str("title")?.trim()?.takeIf { it.isNotEmpty() }?.let {
            c.title = it.take(100)
            system(c, "${name(user.id)} 修改群名为「${c.title}」")
        }
        val add = ints(body.get("add")).filter { id -> id !in c.members && db.users.any { it.id == id } }
        if (add.isNotEmpty()) {
            c.members += add
            system(c, "${name(user.id)} 邀请 ${add.joinToString("、") { name(it) }} 加入了群聊")
        }
        okJson("conv" to convJson(c, user.id))
    }

    route("POST", "chat/group/remove/") {
        val c = member(body.get("conv")?.asInt, user.id)?.takeIf { it.kind == "group" } ?: return@route err("群聊不存在")
        if (c.owner != user.id) return@route err("只有群主可以移出成员")
        val gone = ints(body.get("users")).filter { it in c.members && it != user.id }
        if (gone.isNotEmpty()) {
            c.members -= gone.toSet()
            system(c, "${name(user.id)} 将 ${gone.joinToString("、") { name(it) }} 移出了群聊")
        }
        okJson("conv" to convJson(c, user.id))
    }

    route("POST", "chat/group/leave/") {
        val c = member(body.get("conv")?.asInt, user.id)?.takeIf { it.kind == "group" } ?: return@route err("群聊不存在")
        c.members -= user.id
        if (c.owner == user.id) c.owner = c.members.firstOrNull()
        system(c, "${name(user.id)} 退出了群聊")
        okJson()
    }

    // A stand-in transcript, made from the voice file itself: its length and a digest of its bytes.
    route("POST", "chat/transcribe/") {
        val m = chat.messages.firstOrNull { it.id == body.get("id")?.asInt && member(it.conv, user.id) != null }
            ?: return@route err("消息不存在")
        if (m.kind != "voice" || m.recalled) return@route err("只能转写语音消息")
        val cached = m.id in chat.transcripts
        val text = chat.transcripts.getOrPut(m.id) {
            val f = chat.files.first { it.id == m.file }
            val secs = m.dur ?: (f.bytes.size / 4000.0)
            "语音 %.1f 秒，%d 字节，校验 %04x".format(secs, f.bytes.size, f.bytes.fold(0) { a, b -> (a * 31 + b) and 0xffff })
        }
        okJson("id" to m.id, "text" to text, "lang" to "zh", "cached" to cached)
    }
}

/** The size limit for one upload, as bootstrap's `max_file` tells the app. */
const val MAX_FILE = 100L * 1024 * 1024

/** The member a system message is attributed to: the owner, else the first member. */
private fun user0(c: ChatConv) = c.owner ?: c.members.firstOrNull() ?: 0
