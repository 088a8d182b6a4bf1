/*
 * STAND-IN for the lab server (see StubServer.kt): chat, API.md §2.12. Messages are kept per
 * conversation; `chat/poll/` is a long-poll that answers as soon as something newer than the
 * client's cursor exists for that user, or empty after a while.
 */
package stubs.server

class ChatConv(val id: Int, val kind: String, var title: String?, val members: MutableList<Int>, val owner: Int?)

class ChatMessage(
    val id: Int, val conv: Int, val sender: Int, val kind: String, val at: Long,
    val text: String?, val cid: String?, val replyTo: Int? = null,
)

class ChatData {
    val convs = mutableListOf(ChatConv(1, "direct", null, mutableListOf(1, 2), null))
    val messages = mutableListOf(ChatMessage(1, 1, 2, "text", System.currentTimeMillis() - 3_600_000, "明天的组会记得带数据", "seed-1"))
    /** conv -> user -> id of the last message that user has read */
    val reads = mutableMapOf(1 to mutableMapOf(1 to 0, 2 to 1))
    /** changes to conversations (reads, new ones) since start, for poll's `v` */
    var version = 1L
}

internal fun StubServer.chatRoutes() {
    val chat = db.chat
    val pollWaitMs = (System.getProperty("stub.pollWaitMs") ?: "20000").toLong()

    fun userJson(u: User) = mapOf("id" to u.id, "name" to u.lastName + u.firstName, "username" to u.username,
        "avatar" to "", "online" to (db.tokens.containsValue(u.id)), "seen" to 0, "active" to true,
        "staff" to u.staff)

    fun msgJson(m: ChatMessage) = mapOf("id" to m.id, "conv" to m.conv, "sender" to m.sender, "kind" to m.kind,
        "at" to m.at, "cid" to m.cid, "text" to m.text,
        "reply" to m.replyTo?.let { r -> chat.messages.firstOrNull { it.id == r } }?.let {
            mapOf("id" to it.id, "sender" to it.sender, "kind" to it.kind, "text" to it.text)
        })

    fun convJson(c: ChatConv, me: Int): Map<String, Any?> {
        val msgs = chat.messages.filter { it.conv == c.id }
        val read = chat.reads[c.id]?.get(me) ?: 0
        return mapOf("id" to c.id, "kind" to c.kind, "title" to c.title, "members" to c.members,
            "at" to (msgs.maxOfOrNull { it.at } ?: 0L), "unread" to msgs.count { it.id > read && it.sender != me },
            "last" to msgs.maxByOrNull { it.id }?.let(::msgJson), "read" to read, "owner" to c.owner,
            "peer" to if (c.kind == "direct") c.members.firstOrNull { it != me } else null)
    }

    fun receipts(me: Int) = chat.convs.filter { me in it.members }
        .associate { c -> c.id.toString() to (chat.reads[c.id] ?: emptyMap()).mapKeys { it.key.toString() } }

    fun cursor() = chat.messages.maxOfOrNull { it.id } ?: 0

    route("GET", "chat/bootstrap/") {
        json(200, mapOf("ok" to true, "me" to user.id, "users" to db.users.map(::userJson),
            "convs" to chat.convs.filter { user.id in it.members }.map { convJson(it, user.id) },
            "cursor" to cursor(), "ut" to 0, "v" to chat.version, "receipts" to receipts(user.id),
            "recall_seconds" to 120, "max_file" to 104857600, "muted" to emptyList<Int>(),
            "now" to System.currentTimeMillis()))
    }

    route("GET", "chat/poll/") {
        val since = query("cursor")?.toIntOrNull() ?: 0
        val v = query("v")?.toLongOrNull() ?: 0
        val deadline = System.currentTimeMillis() + pollWaitMs
        fun fresh() = chat.messages.filter { it.id > since && chat.convs.any { c -> c.id == it.conv && user.id in c.members } }
        // waits on the db monitor (released while waiting); every change notifies it
        while (fresh().isEmpty() && chat.version == v) {
            val left = deadline - System.currentTimeMillis()
            if (left <= 0) break
            (db as Object).wait(left)
        }
        json(200, mapOf("ok" to true, "v" to chat.version, "cursor" to cursor(), "ut" to 0,
            "messages" to fresh().map(::msgJson),
            "convs" to if (chat.version != v) chat.convs.filter { user.id in it.members }.map { convJson(it, user.id) } else emptyList(),
            "receipts" to receipts(user.id), "online" to db.users.filter { db.tokens.containsValue(it.id) }.map { it.id },
            "now" to System.currentTimeMillis()))
    }

    route("GET", "chat/messages/") {
        val conv = chat.convs.firstOrNull { it.id == query("conv")?.toIntOrNull() && user.id in it.members }
            ?: return@route json(404, mapOf("ok" to false, "error" to "会话不存在"))
        val before = query("before")?.toIntOrNull() ?: Int.MAX_VALUE
        val older = chat.messages.filter { it.conv == conv.id && it.id < before }.sortedBy { it.id }
        json(200, mapOf("ok" to true, "messages" to older.takeLast(50).map(::msgJson), "more" to (older.size > 50),
            "read" to (chat.reads[conv.id]?.get(user.id) ?: 0)))
    }

    route("POST", "chat/send/") {
        val conv = chat.convs.firstOrNull { it.id == body.get("conv")?.asInt && user.id in it.members }
            ?: return@route json(400, mapOf("ok" to false, "error" to "会话不存在"))
        val text = str("text")?.trim().orEmpty()
        if (text.isEmpty()) return@route json(400, mapOf("ok" to false, "error" to "消息不能为空"))
        val m = ChatMessage(cursor() + 1, conv.id, user.id, "text", System.currentTimeMillis(), text, str("cid"),
            body.get("reply_to")?.takeIf { !it.isJsonNull }?.asInt)
        chat.messages += m
        chat.reads.getOrPut(conv.id) { mutableMapOf() }[user.id] = m.id
        (db as Object).notifyAll()
        json(200, mapOf("ok" to true, "message" to msgJson(m)))
    }

    route("POST", "chat/read/") {
        val conv = chat.convs.firstOrNull { it.id == body.get("conv")?.asInt && user.id in it.members }
            ?: return@route json(400, mapOf("ok" to false, "error" to "会话不存在"))
        chat.reads.getOrPut(conv.id) { mutableMapOf() }[user.id] = chat.messages.filter { it.conv == conv.id }.maxOfOrNull { it.id } ?: 0
        chat.version++
        (db as Object).notifyAll()
        json(200, mapOf("ok" to true))
    }

    route("POST", "chat/open/") {
        val peer = db.users.firstOrNull { it.id == body.get("user")?.asInt }
            ?: return@route json(400, mapOf("ok" to false, "error" to "用户不存在"))
        val conv = chat.convs.firstOrNull { it.kind == "direct" && it.members.toSet() == setOf(user.id, peer.id) }
            ?: ChatConv((chat.convs.maxOfOrNull { it.id } ?: 0) + 1, "direct", null, mutableListOf(user.id, peer.id), null)
                .also { chat.convs += it; chat.version++; (db as Object).notifyAll() }
        json(200, mapOf("ok" to true, "conv" to convJson(conv, user.id)))
    }
}
