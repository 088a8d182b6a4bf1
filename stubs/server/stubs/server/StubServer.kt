/*
 * STAND-IN for the lab server, which can't be had here (see README). A small in-memory server on this
 * machine that answers only the calls the app makes (../shared/API.md), with real behaviour: accounts
 * and passwords checked, tokens issued, records kept per user. Built on OkHttp's MockWebServer with a
 * Dispatcher. Tests start it in-process (`StubServer().start()`, port 0); the start command runs
 * `main`. Every path lives under `/workstation/`, as on the real host.
 */
package stubs.server

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class StubServer {
    val db = Db()
    private val routes = mutableListOf<Route>()
    private val server = MockWebServer()

    init {
        authRoutes()
        homeRoutes()
        chatRoutes()
        accountRoutes()
        contentRoutes()
        labRoutes()
        calendarRoutes()
        forumRoutes()
        labrecRoutes()
        wenxianRoutes()
        sciAiHubRoutes()
    }

    /** Starts on [port] (0 = any free port) and returns the web root, ".../workstation/". */
    fun start(port: Int = 0): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start(port)
        return server.url("/workstation/").toString()
    }

    fun shutdown() = server.shutdown()

    /**
     * Registers a handler for [method] and [pattern], a path below `/workstation/api/v1/` (or, starting
     * with "/", below the web root `/workstation/`) where
     * `{name}` matches one segment. With [auth] the call needs a valid `Authorization: Token …`
     * header; a missing or unknown token answers 401, as the real server does.
     */
    fun route(method: String, pattern: String, auth: Boolean = true, handler: Call.() -> MockResponse) {
        val names = Regex("\\{(\\w+)}").findAll(pattern).map { it.groupValues[1] }.toList()
        val regex = Regex("^" + pattern.replace(Regex("\\{\\w+}"), "([^/]+)") + "$")
        routes += Route(method, regex, names, auth, handler)
    }

    private fun handle(req: RecordedRequest): MockResponse {
        val url = req.requestUrl ?: return MockResponse().setResponseCode(400)
        // Below api/v1 the path loses that prefix; elsewhere under the web root it keeps its "/".
        val path = url.encodedPath.removePrefix("/workstation").removePrefix("/api/v1/")
        for (r in routes) {
            if (r.method != req.method) continue
            val m = r.regex.matchEntire(path) ?: continue
            val token = req.getHeader("Authorization")?.removePrefix("Token ")?.trim()
            val user = token?.let { db.userByToken(it) }
            if (r.auth && user == null) return json(401, mapOf("detail" to "身份认证信息未提供或无效"))
            val params = r.names.zip(m.groupValues.drop(1)).toMap()
            return synchronized(db) { Call(req, params, user, token).(r.handler)() }
        }
        return json(404, mapOf("detail" to "未找到"))
    }

    private class Route(
        val method: String, val regex: Regex, val names: List<String>, val auth: Boolean,
        val handler: Call.() -> MockResponse,
    )
}

/** One request as a handler sees it. */
class Call(val req: RecordedRequest, val params: Map<String, String>, val me: User?, val token: String?) {
    val body: JsonObject by lazy {
        val text = req.body.clone().readUtf8()
        runCatching { JsonParser.parseString(text).asJsonObject }.getOrElse { JsonObject() }
    }

    val user: User get() = me!!

    fun str(name: String): String? = body.get(name)?.takeIf { !it.isJsonNull }?.asString
    fun query(name: String): String? = req.requestUrl?.queryParameter(name)
    fun param(name: String): String = params.getValue(name)
}

val gson: Gson = GsonBuilder().serializeNulls().create()

fun json(status: Int, body: Any?): MockResponse = MockResponse()
    .setResponseCode(status)
    .setHeader("Content-Type", "application/json; charset=utf-8")
    .setBody(if (body is JsonElement) body.toString() else gson.toJson(body))

/** Envelope A (ApiService): `{"data": …}`. */
fun ok(data: Any?): MockResponse = json(200, mapOf("data" to data))

/** Envelope A's error: `{"error": {"code", "message"}}`. */
fun fail(status: Int, code: String, message: String): MockResponse =
    json(status, mapOf("error" to mapOf("code" to code, "message" to message)))

/** Standalone: `main [port]` serves until the process is stopped. */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: 8765
    val root = StubServer().start(port)
    println("stub server: $root")
    Thread.currentThread().join()
}
