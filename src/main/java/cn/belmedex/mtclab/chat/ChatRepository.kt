/*
 * Holds the signed-in user's chat data in memory as StateFlows and keeps it in step with the
 * server through a long-poll loop over a Retrofit API. start() launches runLoop, which reads the
 * stored token, seeds state from the disk snapshot, calls bootstrap for a full reload while the
 * state is not ready or is offline, then polls repeatedly and feeds each response to apply().
 * apply() recomputes conversations, unread counts, receipts and notifications, then mergePoll and
 * merge splice the messages in. Sends insert a bubble with a negative temporary id that
 * replaceLocal swaps for the server message or markFailed flags. stop() cancels the loop and
 * clears memory, notifications and the cache file.
 */
package cn.belmedex.mtclab.chat

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import cn.belmedex.mtclab.auth.SessionGuard
import cn.belmedex.mtclab.data.repository.DataStoreRepository
import cn.belmedex.mtclab.util.ServerAddress
import com.google.gson.Gson
import com.squareup.moshi.Json
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okio.BufferedSink
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * IM 单例：聊天状态放在内存 StateFlow；stop() 清空内存状态与本地缓存。
 * 聊天仓库：合并轮询结果，维护会话、消息与通知。
 */
@Singleton
class ChatRepository @Inject constructor(
    @ApplicationContext internal val context: Context,
    private val dataStore: DataStoreRepository,
) {
    /**
     * Built from the application context; apply posts message notifications through it, and
     * markRead, leaveGroup, removeConv, setMuted and stop cancel them per conversation id.
     */
    val notifier = ChatNotifier(context)

    /**
     * Bootstrap and loadCache replace the whole snapshot; everything else changes it through copy
     * plus compareAndSet or update, so a concurrent writer's change is recomputed rather than
     * overwritten.
     */
    internal val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * Messages per conversation id, server messages ordered by id with local negative-id bubbles
     * at the end. A key being present marks the conversation as loaded: mergePoll only adds to
     * existing keys, and bootstrap reloads the newest page for every key.
     */
    internal val _messages = MutableStateFlow<Map<Int, List<ChatMsg>>>(emptyMap())
    val messages: StateFlow<Map<Int, List<ChatMsg>>> = _messages.asStateFlow()

    /**
     * Whether older pages may exist per conversation; loadMessages writes it, ensureLoaded stops
     * paging on false, and loadCache marks every cached conversation true.
     */
    private val _more = MutableStateFlow<Map<Int, Boolean>>(emptyMap())
    val hasMore: StateFlow<Map<Int, Boolean>> = _more.asStateFlow()

    /**
     * Keyed by message id; transcribe writes state 0 while the request runs, 1 with the text on
     * success and 2 with an error text on failure.
     */
    private val _transcripts = MutableStateFlow<Map<Int, Transcript>>(emptyMap())
    val transcripts: StateFlow<Map<Int, Transcript>> = _transcripts.asStateFlow()

    val pendingOpen = MutableStateFlow<Int?>(null)

    /**
     * Read by apply on the IO scope together with appForeground: a new message in the open
     * conversation of a foreground app adds no unread, posts no notification and triggers markRead
     * instead.
     */
    @Volatile var activeConv: Int? = null   // 当前正在看的会话
    @Volatile var appForeground: Boolean = false

    /**
     * Message-id position sent with each poll. bootstrap sets it from the server; apply only
     * raises it and compares incoming ids against the value held before the raise to decide which
     * messages are new. stop resets it to 0.
     */
    private var cursor = 0
    /**
     * Time of the last typing() request in milliseconds, shared by all conversations.
     */
    private var lastTyping: Long = 0L
    /**
     * Sent with each poll; bootstrap overwrites it and apply only raises it with maxOf.
     */
    private var ut: Long = 0L
    /**
     * Sent with each poll and overwritten by both bootstrap and every poll response.
     */
    private var v: Long = 0L
    /**
     * Read by the interceptor on OkHttp threads for every request, so a value set later by
     * runLoop, bootstrap or ensureToken takes effect without rebuilding the client.
     */
    @Volatile private var token: String? = null
    private var loopJob: Job? = null
    private var saveJob: Job? = null
    /**
     * SupervisorJob keeps a failed child (a launched markRead, resync or typing call) from
     * cancelling the poll loop or its siblings; Dispatchers.IO hosts the blocking network and file
     * work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Serialises bootstrap between runLoop, resync, the delayed re-bootstrap in apply and
     * notification replies, so cursor and the state are never reloaded by two callers at once.
     */
    private val bootLock = Mutex()

    val apiBase = ServerAddress.api
    private val webBase = ServerAddress.web

    /**
     * SessionGuard sits as a network interceptor, while the lambda below is an application
     * interceptor that runs first and adds the headers. Timeouts are 15 s to connect, 60 s per
     * read and 180 s per write.
     */
    private val http = OkHttpClient.Builder()
        .addNetworkInterceptor(SessionGuard.interceptor)
        .addInterceptor(Interceptor { chain ->
            val t = token
            val builder = chain.request().newBuilder()
            // The Authorization header is added only for a non-empty token; with no token the
            // request goes out without it.
            if (!t.isNullOrEmpty()) builder.header("Authorization", "Token $t")
            builder.header("Accept", "application/json")
            chain.proceed(builder.build())
        })
        .connectTimeout(15L, TimeUnit.SECONDS)
        .readTimeout(60L, TimeUnit.SECONDS)
        .writeTimeout(180L, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Shares the http client, so every API call carries the token header. fileUrl appends paths
     * directly to apiBase, relying on the same trailing slash Retrofit requires of a base URL.
     */
    val api: ChatApi = Retrofit.Builder()
        .baseUrl(ServerAddress.api)
        .client(http)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ChatApi::class.java)

    fun authToken(): String? = token

    /** 把消息里的文件地址改写成 apiBase 下对应的下载地址；认不出的返回 null。 */
    fun fileUrl(m: ChatMsg): String? {
        val url = m.url ?: return null
        // Only the numeric id is taken from the stored url, so host and query are dropped:
        // ".../chat/record/file/42/?x=1" becomes apiBase + "chat/record/file/42/". A url that
        // matches none of the three patterns yields null.
        Regex("/chat/fav/file/(\\d+)/").find(url)?.groupValues?.get(1)?.let {
            return "${apiBase}chat/fav/file/$it/"
        }
        Regex("/chat/record/file/(\\d+)/").find(url)?.groupValues?.get(1)?.let {
            return "${apiBase}chat/record/file/$it/"
        }
        Regex("/chat/file/(\\d+)/").find(url)?.groupValues?.get(1)?.let {
            return "${apiBase}chat/file/$it/"
        }
        return null
    }

    /** 相对路径的头像补成 webBase 下的完整地址。 */
    fun avatarUrl(u: ChatUser?): String? {
        val avatar = u?.avatar?.takeIf { it.isNotBlank() } ?: return null
        if (avatar.startsWith("http://") || avatar.startsWith("https://")) return avatar
        if (avatar.startsWith("/")) return webBase.trimEnd('/') + avatar
        return webBase + avatar
    }

    fun start() {
        // No-op while the loop runs. After runLoop returns on a missing token or a 401, the job is
        // inactive, so a later start() launches a new loop.
        if (loopJob?.isActive == true) return
        loopJob = scope.launch { runLoop() }
    }

    fun stop() {
        // The loop is cancelled before state is cleared so that an apply in progress cannot refill
        // it. Cursor, v and ut return to 0, so the next start polls from a fresh bootstrap.
        loopJob?.cancel(); loopJob = null
        token = null; cursor = 0; v = 0L; ut = 0L
        _state.value = State()
        _messages.value = emptyMap()
        _more.value = emptyMap()
        notifier.cancelAll()
        saveJob?.cancel()
        // 本机聊天缓存一并删除
        cacheFile.delete()
    }

    /** 循环运行中时再跑一次 bootstrap。 */
    fun resync() {
        // Only while the loop is active; the extra bootstrap runs in its own coroutine, waits on
        // bootLock, and its failure is swallowed.
        if (loopJob?.isActive == true) scope.launch { runCatching { bootstrap() } }
    }

    /**
     * Temporary message id to an action that repeats a failed upload. markFailed fills it, resend
     * removes and runs the entry, and deleteMessages drops entries for deleted bubbles; it is
     * concurrent because both IO coroutines and callers touch it.
     */
    private val retries = ConcurrentHashMap<Int, suspend () -> String?>()
    /**
     * extraBufferCapacity 8 lets up to eight texts be buffered with no collector waiting, so
     * tryEmit does not fail while the buffer has room.
     */
    val sendErrors = MutableSharedFlow<String>(extraBufferCapacity = 8)

    /**
     * Upload progress per temporary message id. sendVideo writes phase 0 while compressing and
     * phase 1 while uploading, then removes the entry in its finally block.
     */
    private val _progress = MutableStateFlow<Map<Int, SendProgress>>(emptyMap())
    val progress: StateFlow<Map<Int, SendProgress>> = _progress.asStateFlow()

    private val gson = Gson()
    // 滚动缓存的规模（落盘上限）
    private val CACHE_MSGS = 200   // 每会话保留最近 N 条
    private val CACHE_CONVS = 50    // 缓存最近 N 个会话的 meta/消息

    val pendingJump = MutableStateFlow<Pair<Int, Int>?>(null)

    /**
     * Private preferences file; keys are conversation ids as strings, and values are the draft
     * texts written by setDraft.
     */
    private val draftPrefs = context.getSharedPreferences("chat_drafts", Context.MODE_PRIVATE)
    /** 每个会话的本地草稿（由 draftPrefs 持久化，重启不丢）。 */
    // 草稿：键是会话 id，只收非空白文本
    private val _drafts = MutableStateFlow<Map<Int, String>>(
        draftPrefs.all.mapNotNull { (key, value) ->
            key.toIntOrNull()?.let { id ->
                (value as? String)?.takeIf { it.isNotBlank() }?.let { id to it }
            }
        }.toMap()
    )
    /**
     * The initial map comes from draftPrefs at construction; entries whose key is not an integer,
     * or whose value is not a non-blank string, are skipped.
     */
    val drafts: StateFlow<Map<Int, String>> = _drafts.asStateFlow()

    /**
     * Immutable snapshot of the chat. The defaults describe the logged-out or not-yet-loaded
     * state; recallSeconds and maxFile keep these defaults until bootstrap supplies server values.
     */
    data class State(
        val ready: Boolean = false,
        val me: Int = 0,
        val users: Map<Int, ChatUser> = emptyMap(),
        val convs: Map<Int, ChatConv> = emptyMap(),
        val receipts: Map<Int, Map<Int, Int>> = emptyMap(),
        val typing: Map<Int, List<Int>> = emptyMap(),
        val online: Set<Int> = emptySet(),
        val error: String? = null,
        val recallSeconds: Int = 120,
        val maxFile: Long = 100L * 1024 * 1024, // 单文件上限（字节）
        // 免打扰的会话（不计入未读汇总）
        val muted: Set<Int> = emptySet(),
        val offline: Boolean = false,
        val invisible: Boolean = false
    ) {
        // Group conversations show their title, or "群聊" when it is blank or null, plus the member
        // count, e.g. "Team(5)". Any other kind shows the peer's name, or "未知用户" when the peer is
        // not in users.
        fun title(c: ChatConv): String = when (c.kind) {
            "group" -> (c.title?.ifBlank { null } ?: "群聊") + "(${c.members.size})"
            else -> users[c.peer]?.name ?: "未知用户"
        }
        // The current user maps to "我"; an id missing from users maps to "成员" plus the id, e.g.
        // "成员42"; null maps to an empty string.
        fun name(uid: Int?): String = when (uid) {
            null -> ""
            me -> "我"
            else -> users[uid]?.name ?: "成员$uid"
        }
        /**
         * Pinned conversations come first, then by latest activity (at or last.at), newest first.
         */
        fun sortedConvs() = convs.values.sortedWith(ConvRecencyComparator(ConvPinnedComparator()))
        // Computed on every read and skips muted conversations: with conversation 1 at 3 unread
        // and muted conversation 2 at 5, the total is 3.
        val totalUnread get() = convs.values.filter { it.id !in muted }.sumOf { it.unread }
                private fun featured(): List<ChatUser> = users.values.filter { it.id in receipts }

                private fun statLine(o: ChatUser, ok: Boolean?, onl: Boolean): String? {
                        val p = ArrayList<String>()
                        if (ok != null) p.add(if (ok) AppI18n.str("chat_sign_done") else AppI18n.str("chat_sign_pending"))
                        when {
                                !o.visible -> p.add(AppI18n.str("chat_offline"))
                                onl -> p.add(AppI18n.str("chat_online"))
                                else -> p.add(AppI18n.str("chat_offline"))
                        }
                        if (o.hp != null) p.add(AppI18n.strf("chat_points_n", o.hp))
                        if (o.rank != null) p.add(AppI18n.strf("chat_rank_n", o.rank))
                        if (o.lv != null) p.add(AppI18n.strf("chat_level_n", o.lv))
                        return p.joinToString(" · ").ifBlank { null }
                }

                // roster and staff split the same featured list by the staff or system flag, so
                // each featured user lands in exactly one of them.
                fun roster(): List<ChatUser> = featured().filter { !(it.staff || it.system) }
                fun staff(): List<ChatUser> = featured().filter { it.staff || it.system }
                // True only when the user is known, receipts has an entry for the current user
                // that maps this user id to a conversation id, and that conversation has kind
                // "p2p".
                fun mutual(userId: Int): Boolean {
                        val m = users[userId] ?: return false
                        val r = receipts[me] ?: return false
                        val cid = r[userId] ?: return false
                        return convs[cid]?.kind == "p2p"
                }
                fun roleKind(userId: Int): RoleKind {
                        // Staff takes precedence over mutual, so a staff member who is also mutual
                        // reports Staff; unknown ids report Normal.
                        val m = users[userId] ?: return RoleKind.Normal
                        return when {
                                m.staff -> RoleKind.Staff
                                mutual(userId) -> RoleKind.Mutual
                                else -> RoleKind.Normal
                        }
                }
                fun status(userId: Int): String? {
                        val m = users[userId] ?: return null
                        // An empty status string and an unknown user both give null.
                        return m.status.ifEmpty { null }
                }
                // Unknown users give an empty string, the current user always shows online, and a
                // user whose visible flag is false shows offline even when listed in online.
                fun presence(userId: Int): String {
                        val m = users[userId] ?: return ""
                        if (userId == me) return AppI18n.str("chat_online")
                        if (!m.visible) return AppI18n.str("chat_offline")
                        return if (userId in online) AppI18n.str("chat_online") else AppI18n.str("chat_offline")
                }
                // Staff and unknown users both give null, so a caller cannot tell them apart from
                // the result alone.
                fun signed(userId: Int): Boolean? {
                        val o = users[userId]
                        return if (o != null && o.staff) null else o?.signed
                }
                // Staff and unknown users both give null, as in signed.
                fun points(userId: Int): Int? {
                        val o = users[userId]
                        return if (o != null && o.staff) null else o?.hp
                }
                // The current user and any id not in users count as visible.
                fun isVisible(userId: Int): Boolean {
                        if (userId == me) return true
                        return users[userId]?.visible ?: true
                }
                // Scans users in map order and returns the name of the first user whose master
                // equals userId, or null when none does.
                fun ownerName(userId: Int): String? {
                        var o: ChatUser? = null
                        for (u in users.values) {
                                if (u.master == userId) {
                                        o = u
                                        break
                                }
                        }
                        return if (o != null) o.name else null
                }
    }
    /** 一个会话的已读回执：用户 id → 该用户已读到的消息 id。 */
    data class Receipts(val read: Map<Int, Int> = emptyMap())
    data class Group(val id: Int, val name: String, val color: String, val memberCount: Int, val created: Long)
    data class Pin(val convId: Int,val name: String,val color: String)

    /**
     * The loop runs only with a stored token and ends on a 401. Cache loading is skipped when the
     * state is already ready, so restarting after stop does not overwrite fresh data with the
     * snapshot.
     */
    private suspend fun runLoop() {

        token = dataStore.token.first()

        if (token.isNullOrEmpty()) return

        /**
         * loadCache sets ready and offline, so the UI shows cached content at once and the next
         * iteration still runs bootstrap.
         */
        if (!_state.value.ready) loadCache()

        /**
         * Autosave starts only after a token is found.
         */
        startAutoSave()

        /**
         * Failure delays go 2, 4, 8, 16, then 30 s and stay capped at 30 s; one successful poll
         * resets the delay to 2 s.
         */
        var backoff = 2_000L

        while (true) {

            try {

                // A cache-loaded state is ready but offline, so this condition also replaces
                // cached data with a server bootstrap; a bootstrap failure goes to the backoff
                // path below.
                if (!_state.value.ready || _state.value.offline) bootstrap()

                // Known conversation ids joined with commas, e.g. "3,7,12"; an empty string when
                // none are known.
                val ids = _state.value.convs.keys.joinToString(",")

                val poll = api.poll(

                    cursor,

                    v,

                    ut,

                    ids,

                    // 1 while the app is in the background
                    if (appForeground) 0 else 1

                )

                // A 401 ends the loop with an error message and leaves the rest of the state
                // untouched; nothing retries until start() is called again.
                if (poll.code() == 401) {

                    _state.update {

                        it.copy(

                            error = "登录已失效，请重新登录",

                        )

                    }

                    return

                }

                val body = poll.body()

                // A missing body or ok == false is turned into an exception so it takes the same
                // backoff path as a network failure.
                if (body?.ok != true) {

                    throw IllegalStateException(body?.error ?: "HTTP ${poll.code()}")

                }

                // Reached only with a successful body, so the backoff reset below follows a
                // successful apply.
                apply(body)

                backoff = 2_000L

            } catch (e: CancellationException) {

                // kotlinx CancellationException is this same JVM class, so cancellation from
                // stop() is rethrown and ends the loop rather than being retried as a network
                // error.
                throw e

            } catch (e: Exception) {

                // Only the error text changes; the loop keeps existing data and tries again after
                // the delay.
                _state.update { it.copy(error = "网络不稳定，正在重连…") }

                delay(backoff)

                backoff = (backoff * 2).coerceAtMost(30_000L)

            }

        }

    }

    /**
     * Full reload that throws on a missing or failed body; runLoop handles that in its catch, and
     * the other callers wrap it in runCatching.
     */
    suspend fun bootstrap() {

        bootLock.withLock {

            // Fetches the stored token for callers that run before or without runLoop, such as
            // notification actions.
            if (token.isNullOrEmpty()) {

                token = dataStore.token.first()

            }

            val bootstrap = api.bootstrap()

            val body = bootstrap.body()

            if (body?.ok != true) {

                throw IllegalStateException(body?.error ?: "HTTP ${bootstrap.code()}")

            }

            // Unlike apply, this may move cursor and ut backwards, because the server's values
            // replace the local ones.
            cursor = body.cursor

            v = body.v

            ut = body.ut

            // Users, conversations, receipts, muted set and online set are replaced wholesale;
            // typing is kept, and online is rebuilt from each user's online flag.
            _state.value = _state.value.copy(

                ready = true,

                me = body.me,

                users = body.users.associateBy { it.id },

                convs = body.convs.associateBy { it.id },

                receipts = body.receipts.toIntMap(),

                online = body.users.filter { it.online }.map { it.id }.toSet(),

                error = null,

                recallSeconds = body.recallSeconds,

                maxFile = body.maxFile,

                muted = body.muted.toSet(),

                offline = false,

                invisible = body.invisible

            )

            // Still inside the lock: each conversation already in memory gets its newest page
            // again, and a failure in one conversation does not stop the rest.
            for (id in _messages.value.keys) {

                runCatching { loadMessages(id, older = false) }

            }

        }

    }

    /**
     * JSON object keys arrive as strings: {"5":{"2":40}} becomes {5:{2:40}}. A non-numeric key
     * throws NumberFormatException.
     */
    private fun Map<String, Map<String, Int>>.toIntMap(): Map<Int, Map<Int, Int>> =

        entries.associate { (k, v) -> k.toInt() to v.entries.associate { (k2, v2) -> k2.toInt() to v2 } }

        private val seq = AtomicLong(0)
        private var polling = false
        private var webSocket: WebSocket? = null

        private data class LocalUnread(
                @Json(name = "unread") val unread: Int = 0,
                @Json(name = "mentioned") val mentioned: Boolean = false,
        )

        private fun apply(p: PollResp) {
                /**
                 * prevCursor is captured before the raise, and these field updates sit outside the
                 * retry loop, so every retry compares message ids against the same earlier cursor.
                 */
                val prevCursor = cursor
                cursor = maxOf(cursor, p.cursor)
                v = p.v
                ut = maxOf(ut, p.ut)
                // Recomputed from the newest state whenever a concurrent change lands first.
                while (true) {
                        val cur = _state.value
                        val me = cur.me

                        // Users and conversations in the poll replace local entries with the same
                        // id; the rest are kept.
                        val users = cur.users + p.users.associateBy { it.id }
                        // 本次轮询带回的会话
                        val polledConvs = p.convs.associateBy { it.id }
                        val convs = (cur.convs + polledConvs).toMutableMap()

                        // Maps conversation id as a string to the message id up to which history
                        // was cleared; the local cleared mark only moves forward.
                        for ((sid, cre) in p.cleared) {
                                val sc = sid.toInt()
                                val conv = convs[sc]
                                if (conv != null) {
                                        if (cre > conv.cleared) {
                                                convs[sc] = conv.copy(cleared = cre)
                                        }
                                }
                        }

                        // When present, any local conversation not listed in mine is removed and
                        // its notification cancelled; a null mine leaves the conversation set as
                        // is.
                        val mine = p.mine
                        if (mine != null) {
                                val keep = mine.toSet()
                                for (removed in convs.keys.toList()) {
                                        if (!(removed in keep)) {
                                                convs.remove(removed)
                                                notifier.cancel(removed)
                                        }
                                }
                        }

                        val arrivals = mutableListOf<ChatMsg>()
                        var sawKickJoin = false
                        val convsTouched = mutableSetOf<Int>()

                        // Processed in ApplyMsgIdComparator order, the same order mergePoll later
                        // uses for the messages.
                        for (m in p.messages.sortedWith(ApplyMsgIdComparator())) {
                                val conv = m.conv
                                convsTouched.add(conv)

                                // 已知会话里出现新的系统消息而服务端未下发该会话：需要重新拉取
                                if (m.kind == "system" && m.id > prevCursor &&
                                                (cur.convs.containsKey(conv)) && (!polledConvs.containsKey(conv))
                                ) {
                                        // Requests a delayed bootstrap after the swap, because the
                                        // conversation's membership may have changed without a
                                        // fresh copy arriving.
                                        sawKickJoin = true
                                }

                                var conv1 = convs[conv]
                                if (conv1 != null) {
                                        // The preview moves to m unless m is older than the
                                        // current last message; an equal id, such as an edited or
                                        // recalled copy, replaces it.
                                        if (!(m.id < (conv1.last?.id ?: 0))) {
                                                conv1 = conv1.copy(
                                                        last = m,
                                                        at = maxOf(conv1.at, m.at),
                                                )
                                        }

                                        // With prevCursor 100, message 101 is new, while a re-sent
                                        // 98 (for example after a recall) only updates the preview
                                        // and the list.
                                        val isNew = m.id > prevCursor
                                        // Counts only messages with a known sender other than the
                                        // current user that are neither system messages nor
                                        // recalled.
                                        val other =
                                                m.sender?.let { it != me } == true &&
                                                        m.kind != "system" &&
                                                        !m.recalled

                                        val activeConv1 = activeConv

                                        if (isNew) {
                                                // Conversations included in this poll already
                                                // replaced the local entry with the server's copy,
                                                // so their unread count is left as received rather
                                                // than incremented again.
                                                if (other && !(conv in polledConvs.keys)) {
                                                        // Suppressed only when the app is in the foreground
                                                        // and this conversation is the open one.
                                                        val unreadFg = appForeground && (activeConv1 != null && activeConv1 == conv)
                                                        if (!unreadFg) {
                                                                conv1 =
                                                                        conv1.copy(
                                                                                unread = conv1.unread + 1,
                                                                                mentioned =
                                                                                        conv1.mentioned || m.mentionsMe(me)
                                                                        )
                                                        }
                                                }
                                        }

                                        // Uses the same open-conversation rule as unread counting,
                                        // but it also notifies for conversations that came in the
                                        // poll.
                                        if (isNew && other) {
                                                if (!appForeground) {
                                                        arrivals.add(m)
                                                } else if (!(activeConv1 != null && activeConv1 == conv)) {
                                                        arrivals.add(m)
                                                }
                                        }
                                        // 自己发出的新消息：会话视为已读
                                        if (isNew && m.sender == me) {
                                                // A new message from the current user sets the read
                                                // mark to at least that id and clears unread and the
                                                // mention flag.
                                                conv1 = conv1.copy(
                                                        read = maxOf(conv1.read, m.id),
                                                        unread = 0,
                                                        mentioned = false,
                                                )
                                        }
                                        convs[conv] = conv1
                                }
                        }

                        // Receipts from the poll replace whole per-conversation maps;
                        // conversations not mentioned keep their old receipts.
                        val receipts =
                                if (p.receipts.isNotEmpty()) cur.receipts + p.receipts.toIntMap()
                                else cur.receipts

                        // Typing is replaced by each poll, so a conversation missing from the
                        // response shows nobody typing.
                        val typing = p.typing.entries.associate { (k, ids) -> k.toInt() to ids }
                        // Conversations that were known or just polled but were dropped by the
                        // mine step; mergePoll removes their messages.
                        val gone = (cur.convs.keys + polledConvs.keys) - convs.keys
                        // online is replaced wholesale each poll, while invisible keeps its old
                        // value when the poll omits it.
                        if (!_state.compareAndSet(cur,
                                cur.copy(
                                        convs = convs,
                                        users = users,
                                        receipts = receipts,
                                        typing = typing,
                                        online = p.online.toSet(),
                                        error = null,
                                        invisible = p.invisible ?: cur.invisible
                                ))) continue
                        // Runs only after the state swap succeeded, so a retried pass never merges
                        // the same messages twice; update has its own retry against concurrent
                        // message writes.
                        _messages.update { mergePoll(it, p, gone) }

                        // Uses the state after the swap, so the unread count shown includes this
                        // poll. Muted conversations notify only when the message mentions the
                        // current user.
                        for (m in arrivals) {
                                val st = _state.value
                                val conv = st.convs[m.conv] ?: continue
                                if (st.muted.contains(m.conv) && !m.mentionsMe(me)) continue
                                notifier.notifyMessage(
                                        m.conv,
                                        st.title(conv),
                                        st.name(m.sender),
                                        m.preview(),
                                        conv.kind == "group",
                                        conv.unread,
                                        m.mentionsMe(me)
                                )
                        }

                        val opened = activeConv
                        // A poll that touched the open conversation while the app is in the
                        // foreground marks it read in the background, which also cancels its
                        // notification.
                        if (opened != null && appForeground && (opened in convsTouched)) {
                                scope.launch { markRead(opened) }
                        }

                        if (sawKickJoin) {
                                scope.launch {
                                        // The 300 ms pause gives the server time before the full
                                        // reload; a failure is swallowed and the next poll
                                        // continues.
                                        delay(300)
                                        runCatching { bootstrap() }
                                }
                        }
                        break
                }
        }

        // Applies the message part of a poll (cleared, hidden, removed convs, merges) to a map.
        private fun mergePoll(base: Map<Int, List<ChatMsg>>, p: PollResp, gone: Set<Int>): Map<Int, List<ChatMsg>> {
                // Works on a copy and returns it, so the caller's update can retry against a newer
                // map.
                val msgs = base.toMutableMap()
                // With cleared {"7": 120}, conversation 7 keeps ids above 120 plus local negative
                // ids; a conversation not loaded is skipped by continue rather than created.
                for ((sid, cre) in p.cleared) {
                        val sc = sid.toInt()
                        // 去掉清空点及之前的已发送消息，保留本地待发（id < 0）的
                        msgs[sc] = msgs[sc]?.filter { !((it.id <= cre) && (it.id >= 0)) } ?: continue
                }
                if (p.hidden.isNotEmpty()) {
                        val hidden = p.hidden.toSet()
                        // Hidden ids are removed from every loaded conversation, since the list
                        // carries no conversation ids.
                        for ((sc, list) in msgs) { msgs[sc] = list.filter { !(it.id in hidden) } }
                }
                msgs.keys.removeAll(gone)
                // Only conversations that already have a list receive poll messages; the rest stay
                // absent until loadMessages fetches them.
                for (m in p.messages.sortedWith(ApplyMsgIdComparator())) msgs[m.conv]?.let { msgs[m.conv] = merge(it, m) }
                return msgs
        }

        /**
         * A message with an existing id replaces it in place. Otherwise a local bubble with the
         * same cid is dropped and m is inserted before the first larger positive id: [10, 12, -1
         * with cid "a"] plus 11 with cid "a" gives [10, 11, 12].
         */
        private fun merge(list: List<ChatMsg>, m: ChatMsg): List<ChatMsg> {
                val out = list.toMutableList()
                val i = out.indexOfFirst { it.id == m.id }
                if (i >= 0) {
                        out[i] = m
                        return out
                }
                if (!m.cid.isNullOrEmpty()) {
                        val inc = out.indexOfFirst { it.id < 0 && it.cid == m.cid }
                        if (inc >= 0) out.removeAt(inc)
                }
                // Negative ids are never used as the insertion point; with no larger positive id,
                // m is appended after any remaining bubbles.
                val j = out.indexOfFirst { it.id > m.id && it.id > 0 }
                if (j >= 0) out.add(j, m) else out.add(m)
                return out
        }

    // 聊天仓库：历史消息、已读、会话创建与乐观发送的本地状态。
    //   - 切换会话时拉取一页历史（loadMessages），按 id 去重合并；
    //   - 发送乐观插入（id 负数），成功后 replaceLocal 换成真消息，失败 markFailed；
    //   - markRead 推进已读游标 + 清角标。

    private var tempId = 0
    /**
     * Synchronised on the repository, giving -1, -2, … for the life of the process; code elsewhere
     * treats ids above zero as server messages, so these never clash with them.
     */
    internal fun nextTemp(): Int = synchronized(this) { --tempId } // 负数临时 id

    // ── 加载 / 翻页 ────────────────────────────────────────────────────────

    /** 拉取一页历史消息。older=true 取 beforeId 之前的更早一页；否则拉最新一页。 */
    suspend fun loadMessages(conv: Int, older: Boolean): Boolean {
        // Exceptions from the API call propagate; bootstrap and ensureLoaded's callers decide
        // whether to catch them.
        val cur = _messages.value[conv].orEmpty()
        // The oldest loaded server message is the page boundary; with none loaded, an older
        // request returns false without a network call.
        val beforeId = if (older) cur.firstOrNull { it.id > 0 }?.id else null
        if (older && beforeId == null) return false
        val resp = api.messages(conv, beforeId).body() ?: return false
        if (!resp.ok) return false
        // 原子合并：取最新态 → 重算 → CAS；仅 CAS 失败才重试，绝不吞掉并发写。
        while (true) {
            val old = _messages.value
            val existing = old[conv].orEmpty()
            // distinctBy below keeps the first occurrence, so in an older page the server's copy
            // wins over a duplicate already in the list.
            val merged = if (older) {
                // 更早一页：排到当前列表之前；去重保持老→新
                (resp.messages + existing)
            } else {
                // 最新一页：保留本地未确认消息（负数 id）与早于本页的已有消息。
                val optimistic = existing.filter { it.id < 0 }
                // With existing [50, 60, 70, -2] and a page [65, 70, 80], the result is [50, 60,
                // 65, 70, 80, -2]. An empty page gives Int.MAX_VALUE, so all positive messages
                // stay.
                val floor = resp.messages.firstOrNull()?.id ?: Int.MAX_VALUE
                existing.filter { it.id > 0 && it.id < floor } + resp.messages + optimistic
            }
            val deduped = merged.distinctBy { it.id } // 老→新
            if (_messages.compareAndSet(old, old + (conv to deduped))) break
        }
        // Refreshing the newest page sets the flag only when unknown, so it does not undo a false
        // learned by paging back.
        if (older || _more.value[conv] == null) {
            while (true) {
                val old = _more.value
                if (_more.compareAndSet(old, old + (conv to resp.more))) break
            }
        }
        return true
    }

    /** 标记已读：清角标 + 把已读游标补到本会话。 */
    suspend fun markRead(conv: Int) {
        val c = _state.value.convs[conv] ?: return
        notifier.cancel(conv)
        // The newest loaded server message, else the conversation's last message, else 0.
        val last = _messages.value[conv]?.lastOrNull { it.id > 0 }?.id ?: c.last?.id ?: 0
        // 已读且无未读/@ → 无需动作
        if (c.unread == 0 && !c.mentioned && c.read >= last) return
        // 本地立即清角标
        while (true) {
            val old = _state.value
            val cc = old.convs[conv] ?: break
            // The read mark never moves backwards.
            val updated = cc.copy(unread = 0, read = maxOf(cc.read, last), mentioned = false)
            if (_state.compareAndSet(old, old.copy(convs = old.convs + (conv to updated)))) break
        }
        // 上报已读（REST），失败忽略。
        runCatching {
            // The report carries only the conversation id; its result and any failure are ignored.
            api.read(mapOf("conv" to conv))
        }
    }

    // ── 发起私聊 / 新建群聊 ────────────────────────────────────────────────

    /** 发起跟某人的私聊，返回会话 id。 */
    suspend fun openDirect(userId: Int): Int? {
        // A missing body or conversation gives null; exceptions from the call propagate to the
        // caller.
        val resp = api.open(mapOf("user" to userId)).body() ?: return null
        val c = resp.conv ?: return null
        // 写进本地会话表
        while (true) {
            val old = _state.value
            // The server's copy replaces any local entry for that id, including its unread count.
            if (_state.compareAndSet(old, old.copy(convs = old.convs + (c.id to c)))) break
        }
        return c.id
    }

    /** 新建群聊：返回新群会话 id（或错误）。 */
    suspend fun createGroup(title: String, members: List<Int>): Result<Int> {
        // A missing body or conversation becomes a failure with the server error or "创建失败";
        // exceptions from the call itself propagate instead.
        val resp = api.createGroup(mapOf("title" to title, "members" to members)).body()
        val c = resp?.conv
        if (c == null) {
            return Result.failure(IllegalStateException(resp?.error ?: "创建失败"))
        }
        // 立即并入本地会话表
        while (true) {
            val old = _state.value
            val merged = old.convs + (c.id to c)
            if (_state.compareAndSet(old, old.copy(convs = merged))) break
        }
        return Result.success(c.id)
    }

    // ── 消息变更（负数临时 id 的乐观气泡） ─────────────────────────────────

    /** 在会话末尾追加一条（负数临时 id 气泡，发送中/失败态）。 */
    fun putLocal(conv: Int, m: ChatMsg) {
        // Creates the list when absent, which also marks the conversation as loaded for mergePoll.
        while (true) {
            val old = _messages.value
            val cur = old[conv].orEmpty()
            if (_messages.compareAndSet(old, old + (conv to cur + m))) break
        }
    }

    /** 发送成功后：把临时气泡换成服务端真消息（按 id 去重入位），并推进已读 + 会话预览。 */
    fun replaceLocal(conv: Int, tempId: Int, m: ChatMsg?) {
        // With m null the bubble is only removed, which resend and deleteMessages rely on.
        while (true) {
            val oldMsgs = _messages.value
            val cur = oldMsgs[conv].orEmpty().filter { it.id != tempId }
            // If a poll already delivered m under its real id, that copy is kept and m is not
            // merged again.
            val list = if (m != null && cur.none { it.id == m.id }) merge(cur, m) else cur
            if (_messages.compareAndSet(oldMsgs, oldMsgs + (conv to list))) break
        }
        if (m != null) {
            while (true) {
                val old = _state.value
                val c = old.convs[conv] ?: break
                // Moves the preview to the sent message, clears unread and raises the read mark to
                // its id; skipped when the conversation is not in the state.
                val up = c.copy(at = maxOf(c.at, m.at), unread = 0, last = m, read = maxOf(c.read, m.id))
                if (_state.compareAndSet(old, old.copy(convs = old.convs + (conv to up)))) break
            }
        }
    }

    /** 发送失败：临时气泡标 failed，并记下重发动作供用户点重发。 */
    fun markFailed(conv: Int, tempId: Int, retry: (suspend () -> String?)? = null) {
        // Without a retry action only text bubbles can be resent, as canResend reports.
        if (retry != null) retries[tempId] = retry
        while (true) {
            val old = _messages.value
            // localState 2 marks the bubble as failed; the send functions create bubbles with 1
            // while sending.
            val list = old[conv].orEmpty().map { m ->
                if (m.id == tempId) m.copy(localState = 2) else m
            }
            if (_messages.compareAndSet(old, old + (conv to list))) break
        }
    }

    // ---------- 文字发送 ----------

    /** 返回 null 成功；否则是错误文案 */
    suspend fun sendText(
        conv: Int,
        text: String,
        replyTo: Int? = null,
        /** "all" 或 uid */
        mentions: List<Any> = emptyList(),
    ): String? {
        // The first 20 characters of a random UUID are sent as cid; merge uses it to drop this
        // bubble when the server's copy arrives by poll before replaceLocal runs.
        val cid = UUID.randomUUID().toString().take(20)
        val tmpId = nextTemp()
        val me = _state.value.me
        val msg = ChatMsg(
            id = tmpId, conv = conv, sender = me, kind = "text",
            at = System.currentTimeMillis(), cid = cid, text = text,
            mentions = if (mentions.isEmpty()) null else Gson().toJsonTree(mentions),
            reply = replyTo?.let { rid ->
                _messages.value[conv]?.firstOrNull { it.id == rid }?.let {
                    // A reply preview is built only when the replied-to message is loaded;
                    // reply_to is sent to the server either way.
                    ChatReply(rid, null, it.sender, it.kind, it.preview())
                }
            },
            localState = 1,
        )
        // The bubble shows before the request, so both result branches below must resolve it by
        // replacing it or marking it failed.
        putLocal(conv, msg)

        val ok = try {
            val body = buildMap<String, Any?> {
                put("conv", conv)
                put("text", text)
                put("cid", cid)
                if (replyTo != null) put("reply_to", replyTo)
                if (mentions.isNotEmpty()) put("mentions", mentions)
            }
            val resp = api.send(body)
            val real = resp.body()?.message
            if (resp.body()?.ok == true && real != null) {
                replaceLocal(conv, tmpId, real)
                null
            } else {
                markFailed(conv, tmpId)
                resp.body()?.error ?: "发送失败"
            }
        } catch (e: Exception) {
            markFailed(conv, tmpId)
            "网络错误，发送失败"
        }
        return ok
    }

    /** "重发" 动作 */
    suspend fun resend(m: ChatMsg): String? {
        // The action is removed before running, so a second tap cannot run it again. A file retry
        // sends a new bubble, so the failed one is removed first.
        val retry = retries.remove(m.id)
        if (retry != null) {
            replaceLocal(m.conv, m.id, null)  // 先清除失败态
            return retry()
        }
        // 文字：走正常 send 口径，新 cid
        if (m.kind == "text") {
            // 先移除失败占位
            replaceLocal(m.conv, m.id, null)
            // Resent with a new cid and temporary id, keeping the same reply target and mentions;
            // a null text returns null without sending.
            return sendText(m.conv, m.text ?: return null, m.reply?.id,
                mentionList(m))
        }
        return "这条消息无法重发，请重新选择后发送"
    }

    fun mentionList(m: ChatMsg): List<Any> {
        // Anything other than a JSON array gives an empty list.
        val el = m.mentions?.takeIf { it.isJsonArray } ?: return emptyList()
        return el.asJsonArray?.mapNotNull { e ->
            when {
                e.isJsonPrimitive && e.asString == "all" -> "all"
                // ["all", "12", 7] becomes ["all", 12, 7]; non-numeric strings and non-primitive
                // elements are dropped.
                e.isJsonPrimitive -> e.asString.toIntOrNull()
                else -> null
            }
        } ?: emptyList()
    }

    /**
     * Matches the two paths resend can take.
     */
    fun canResend(m: ChatMsg): Boolean =
        m.kind == "text" || retries.containsKey(m.id)

    // ---------- 转发 ----------

    suspend fun forward(ids: List<Int>, convs: List<Int>, merge: Boolean = false): String? =
        withContext(Dispatchers.IO) {
            // Returns null on success; exceptions from the call propagate to the caller.
            val res = api.forward(mapOf(
                "msg_ids" to ids,
                "target_convs" to convs,
                "merge" to merge,
            ))
            val b = res.body()
            if (b?.ok == true) null else (b?.error ?: "转发失败")
        }

    // ---------- 文件/图片 ----------

    suspend fun sendFile(conv: Int, uri: Uri, asImage: Boolean): String? =
        withContext(Dispatchers.IO) {
            val resolver = context.contentResolver
            var name = "file"
            var size = -1L
            // size stays -1 when the provider reports none, and then the limit check below lets
            // the file through.
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
                null, null, null)?.use { c ->
                if (c.moveToFirst()) {
                    name = c.getString(0) ?: "file"
                    if (!c.isNull(1)) size = c.getLong(1)
                }
            }
            // With maxFile 104857600, the message reads "100 MB".
            if (size > _state.value.maxFile) {
                return@withContext "文件不能超过 ${_state.value.maxFile / 1024 / 1024} MB"
            }

            val mime = resolver.getType(uri) ?: "application/octet-stream"
            val cid = UUID.randomUUID().toString().take(20)
            val tmpId = nextTemp()
            val me = _state.value.me
            // A non-image file sent as an image still becomes kind "file".
            val kind = if (asImage && mime.startsWith("image/")) "image" else "file"
            val msg = ChatMsg(
                id = tmpId, conv = conv, sender = me, kind = kind,
                at = System.currentTimeMillis(), cid = cid,
                name = name, size = size.takeIf { it >= 0 }, mime = mime,
                localUri = uri.toString(),
                localState = 1,
            )
            putLocal(conv, msg)

            // The content is copied to a cache file so the request body is a File of known length;
            // the finally block deletes it on every path.
            val tmpFile = File(context.cacheDir, "up_$cid")
            try {
                resolver.openInputStream(uri)?.use { ins ->
                    tmpFile.outputStream().use { out -> ins.copyTo(out) }
                } ?: throw IllegalStateException("读不到文件")

                // The multipart form carries the file part and text parts for the conversation id
                // and cid.
                val body = tmpFile.asRequestBody(mime.toMediaTypeOrNull())
                val part = MultipartBody.Part.createFormData("file", name, body)
                val convBody = conv.toString().toRequestBody("text/plain".toMediaTypeOrNull())
                val cidBody = cid.toRequestBody("text/plain".toMediaTypeOrNull())

                val res = api.upload(convBody, cidBody, part)
                val real = res.body()?.message
                if (res.body()?.ok == true && real != null) {
                    replaceLocal(conv, tmpId, real); null
                } else {
                    // 失败后可通过 retry 回调重新上传同一文件
                    markFailed(conv, tmpId, retry = { sendFile(conv, uri, asImage) })
                    res.body()?.error ?: "上传失败"
                }
            } catch (e: Exception) {
                // The exception path stores the same retry action, which reads the uri again from
                // the start.
                markFailed(conv, tmpId, retry = { sendFile(conv, uri, asImage) })
                "上传失败：${e.message ?: "网络错误"}"
            } finally {
                tmpFile.delete()
            }
        }

    /** 读 ContentResolver 拿显示名/大小/MIME；查不到时用默认值。 */
    fun imageInfo(uri: Uri): Triple<String, Long, String?> {
        // Defaults are "image.jpg" and -1, query failures are swallowed, and the MIME type may be
        // null.
        val cr = context.contentResolver
        var name = "image.jpg"; var size = -1L
        runCatching {
            cr.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
                ?.use { c -> if (c.moveToFirst()) { c.getString(0)?.let { name = it }; if (!c.isNull(1)) size = c.getLong(1) } }
        }
        return Triple(name, size, cr.getType(uri))
    }

    suspend fun sendImage(conv: Int, uri: Uri, original: Boolean): String? = withContext(Dispatchers.IO) {
        sendImageTask(original, this@ChatRepository, conv, uri)
    }

    fun sendMedia(conv: Int, uris: List<Uri>, original: Boolean) {
        scope.launch {
            sendMediaTask(uris, this@ChatRepository, conv, original)
        }
    }

    /** 视频元信息（文件名/时长/大小/MIME）。 */
    fun videoInfo(uri: Uri): VideoInfo {
        // Falls back to "video/mp4" when the resolver reports no type.
        val (name, size, mime) = imageInfo(uri)
        return VideoCompressor.info(context, uri, name, size, mime ?: "video/mp4")
    }

    /**
     * 发视频：需要时先压缩（压缩期显示进度），再按文件名/时长/mime 上传。
     * 先本地占位 → 完成后原位替换；上传阶段用 ProgressBody 出进度。
     */
    suspend fun sendVideo(conv: Int, uri: Uri): String? = withContext(Dispatchers.IO) {
        val info = videoInfo(uri)
        val etag = UUID.randomUUID().toString().take(20)
        // Milliseconds to seconds with one decimal: 12345 ms gives round(123.45) = 123, so 12.3.
        val dur = Math.round(info.durationMs / 100.0) / 10.0
        val placeholder = ChatMsg(nextTemp(), conv, _state.value.me, "file", System.currentTimeMillis(),
            etag, localState = 1, name = info.name,
            size = info.size.takeIf { it >= 0 }, mime = info.mime, dur = dur,
            localUri = uri.toString())
        putLocal(conv, placeholder)
        // Progress is keyed by the placeholder's temporary id, the key the finally block removes.
        fun setProg(p: SendProgress) = _progress.update { it + (placeholder.id to p) }
        var out: File? = null
        try {
            val output = File(context.cacheDir, "vid_$etag.mp4").also { out = it }
            // Compression runs only when needsCompress says so, reporting phase 0 progress;
            // otherwise the original stream is uploaded.
            val compressed = if (VideoCompressor.needsCompress(info)) {
                setProg(SendProgress(0, 0f))
                VideoCompressor.compress(context, uri, info, output) { setProg(SendProgress(0, it)) }
            } else null
            // A size of -1 from the resolver passes the limit check and is given to ProgressBody
            // as an unknown length.
            val payloadSize = compressed?.length() ?: info.size
            if (payloadSize > _state.value.maxFile) {
                markFailed(conv, placeholder.id)
                return@withContext "视频太大（${payloadSize / 1048576} MB），不能超过 ${_state.value.maxFile / 1048576} MB"
            }
            // 压缩后文件名改 .mp4；未压缩时保留原值。
            val outName = if (compressed != null) info.name.substringBeforeLast('.', info.name) + ".mp4" else info.name
            // "clip.mov" becomes "clip.mp4"; a name without a dot, "clip", becomes "clip.mp4".
            val outMime = if (compressed != null) "video/mp4" else info.mime
            setProg(SendProgress(1, 0f))
            // The opener runs on every writeTo call, so a repeated write by OkHttp starts from a
            // fresh stream.
            val body = ProgressBody({
                compressed?.let { it.inputStream() } ?: context.contentResolver.openInputStream(uri)
            }, payloadSize, outMime.toMediaTypeOrNull()) { setProg(SendProgress(1, it)) }
            val plain = "text/plain".toMediaTypeOrNull()
            val resp = api.upload(
                conv.toString().toRequestBody(plain),
                etag.toRequestBody(plain),
                MultipartBody.Part.createFormData("file", outName, body),
                null,
                dur.toString().toRequestBody(plain),
            ).body()
            if (resp?.ok == true && resp.message != null) {
                // 上传成功后把本机首帧封面关联到服务端消息 id。
                VideoThumbs.alias(context, uri.toString(), "m${resp.message.id}")
                // The placeholder is swapped in place for the server message.
                replaceLocal(conv, placeholder.id, resp.message); null
            } else { markFailed(conv, placeholder.id) { sendVideo(conv, uri) }; resp?.error ?: "视频发送失败" }
        } catch (e: CancellationException) {
            // The bubble is marked failed with a retry action, and the cancellation is rethrown so
            // it still reaches the caller.
            markFailed(conv, placeholder.id) { sendVideo(conv, uri) }
            throw e
        } catch (e: Exception) {
            markFailed(conv, placeholder.id) { sendVideo(conv, uri) }; "视频发送失败：${e.message ?: "网络错误"}"
        } finally {
            // Runs on every path, including the early too-large return: the compressed temp file
            // is deleted and the progress entry removed.
            out?.delete()
            _progress.update { it - placeholder.id }
        }
    }

    suspend fun sendVoice(conv: Int, file: File, seconds: Double): String? = withContext(Dispatchers.IO) {
        sendVoiceTask(seconds, this@ChatRepository, file, conv)
    }

    /** 撤回消息。成功时用 server 返回的消息替换本地气泡，返回提示文案；失败返回错误信息。 */
    suspend fun recall(m: ChatMsg): Result<String> {
        // Exceptions become null, so a network failure ends as a failure with "撤回失败".
        val r = runCatching { api.recall(mapOf("id" to m.id)).body() }.getOrNull()
        val newMsg = r?.message
        if (r?.ok == true && newMsg != null) {
            // merge replaces the bubble with the same id in place.
            _messages.update { it + (m.conv to merge(it[m.conv].orEmpty(), newMsg)) }
            return Result.success(r.text ?: "")
        }
        return Result.failure(IllegalStateException(r?.error ?: "撤回失败"))
    }

    /** 删除（hide）单条消息。 */
    suspend fun deleteMessage(m: ChatMsg) = deleteMessages(listOf(m))

    /** 批量 hide。先调 Hide 接口，失败也照样从本地移除。 */
    suspend fun deleteMessages(ms: List<ChatMsg>) {
        // 临时气泡没 server ack，直接从本地移除其 retry 并清掉气泡
        ms.filter { it.id < 0 }.forEach { m ->
            retries.remove(m.id)
            // Temporary bubbles never reached the server, so their retry action and bubble are
            // dropped locally.
            replaceLocal(m.conv, m.id, null)
        }
        // Only positive ids are sent to the server; an id of 0 matches neither filter.
        val real = ms.filter { it.id > 0 }
        if (real.isEmpty()) return
        // Failure is ignored, so the messages are removed locally even if hiding failed on the
        // server.
        runCatching { api.hide(mapOf("ids" to real.map { it.id })) }
        val affectedConvs = real.map { it.conv }.distinct()
        val ids = real.map { it.id }.toSet()
        // Only the affected conversations are rewritten, each without the hidden ids.
        _messages.update { old ->
            val newMap = affectedConvs.associateWith { conv ->
                (old[conv] ?: emptyList()).filter { it.id !in ids }
            }
            old + newMap
        }
    }

    /**
     * Never throws an ordinary exception: a missing body or a failure becomes a RecordResp
     * carrying an error text.
     */
    suspend fun loadRecord(mid: Int): RecordResp = try {
        api.record(mid).body() ?: RecordResp(error = "加载失败")
    } catch (_: Exception) { RecordResp(error = "网络错误") }

    /** 返回 Triple<新收藏数, 已收藏过数, 其他(失败)数> */
    suspend fun addFavorites(ms: List<ChatMsg>): Triple<Int, Int, Int> {
        var added = 0; var dup = 0; var denied = 0
        // Favourites are added one by one, and results are classified by comparing against the
        // exact texts addFavorite returns, so both must change together.
        for (m in ms) when (addFavorite(m)) {
            "已收藏" -> added++
            "已经收藏过了" -> dup++
            else -> denied++
        }
        return Triple(added, dup, denied)
    }

    /** 返回提示用的短文案 */
    suspend fun addFavorite(m: ChatMsg): String = try {
        val r = api.favAdd(mapOf("id" to m.id)).body()
        when {
            // The duplicate flag is checked before plain success, so an already-favourited message
            // reports "已经收藏过了".
            r?.ok == true && r.dup -> "已经收藏过了"
            r?.ok == true -> "已收藏"
            else -> r?.error ?: "收藏失败"
        }
    } catch (_: Exception) { "网络错误，收藏失败" }

    /** 按 item id 收藏记录里的一条。返回提示用的短文案 */
    suspend fun addRecordItemFavorite(itemId: Int): String = try {
        val r = api.favAdd(mapOf("item" to itemId)).body()
        when {
            r?.ok == true && r.dup -> "已经收藏过了"
            r?.ok == true -> "已收藏"
            else -> r?.error ?: "收藏失败"
        }
    } catch (_: Exception) { "网络错误，收藏失败" }

    suspend fun listFavorites(kind: String? = null, before: Int? = null): FavListResp {
        // A missing body or failure becomes an unsuccessful response with an error text instead of
        // throwing.
        return try { api.favList(kind, before).body() ?: FavListResp(false, "加载失败") }
        catch (_: Exception) { FavListResp(false, "网络错误") }
    }

    suspend fun removeFavorite(id: Int): Boolean {
        // True only for a body with ok == true.
        return try { api.favRemove(mapOf("ids" to listOf(id))).body()?.ok == true }
        catch (_: Exception) { false }
    }

    /** 设置隐身开关。返回 null=成功，否则为错误信息。 */
    suspend fun setInvisible(on: Boolean): String? {
        return try {
            val r = api.status(mapOf("invisible" to on)).body()
            if (r?.ok == true) {
                // Stores the flag the server returns rather than the requested one.
                _state.update { it.copy(invisible = r.invisible) }
                null
            } else r?.error ?: "设置失败"
        } catch (_: Exception) {
            "网络错误"
        }
    }

    // ===== 滚动缓存（本地快照，先写临时文件再改名落盘）=====

    private val cacheFile: File get() = File(context.filesDir, "chat_cache.json")

    /**
     * A missing or unreadable file, or a snapshot whose me is 0, leaves the state untouched.
     */
    private fun loadCache() {
        val snap = runCatching {
            cacheFile.takeIf { it.exists() }?.readText()?.let { gson.fromJson(it, ChatSnapshot::class.java) }
        }.getOrNull() ?: return
        if (snap.me == 0) return
        // Replaces the whole state with online empty and offline true, so runLoop bootstraps
        // before polling.
        _state.value = State(
            ready = true,
            me = snap.me,
            users = snap.users.associateBy { it.id },
            convs = snap.convs.associateBy { it.id },
            receipts = snap.receipts.toIntMap(),
            error = "离线：正在连接服务器…",
            muted = snap.muted.toSet(),
            offline = true,
        )
        // Messages are grouped by conversation and each list sorted with LoadCacheMsgIdComparator.
        _messages.value = snap.messages.groupBy { it.conv }.mapValues { (_, v) -> v.sortedWith(LoadCacheMsgIdComparator()) }
        // Every cached conversation is marked as possibly having older pages, so scrolling up
        // fetches from the server.
        _more.value = _messages.value.keys.associateWith { true }
    }

    private fun startAutoSave() {
        // Started once per active job; stop cancels it, and the next runLoop starts it again.
        if (saveJob?.isActive == true) return
        saveJob = scope.launch {
            // 防抖 3s 合并（AutoSaveGate）：连续收发只写一次盘，降低滚动缓存抖动
            // conflate keeps only the newest tick during the gate's pause, so disk is written at
            // most once per pause and the latest change is still written afterwards.
            autoSaveTicks().conflate().collect(AutoSaveCollector(this@ChatRepository))
        }
    }
    /**
     * With 80 conversations, only the first 50 in sortedConvs order (pinned first) keep messages,
     * each up to its newest 200 server messages; users and all conversations are saved in full,
     * and negative-id bubbles are never written.
     */
    internal fun saveCache(s: State, m: Map<Int, List<ChatMsg>>) {
        // 最近会话集合，只缓存之内(CACHE_MSGS/条)
        val keepConvs = s.sortedConvs().map { it.id }.take(CACHE_CONVS).toSet()
        val msgs = m.filterKeys { it in keepConvs }.values.flatMap { it.filter { x -> x.id > 0 }.takeLast(CACHE_MSGS) }
        val snap = ChatSnapshot(
            me = s.me,
            users = s.users.values.toList(),
            convs = s.convs.values.toList(),
            receipts = s.receipts.mapKeys { it.key.toString() }
                .mapValues { (_, v) -> v.mapKeys { it.key.toString() } },
            muted = s.muted.toList(),
            messages = msgs,
            savedAt = System.currentTimeMillis(),
        )
        // The snapshot is written to a .part file and then renamed, so the previous cache survives
        // a failed write; errors are swallowed.
        runCatching {
            val tmp = File(context.filesDir, "chat_cache.json.part")
            tmp.writeText(gson.toJson(snap))
            tmp.renameTo(cacheFile)
        }
    }

    // ===== 跨会话全文搜索 =====

    suspend fun search(
        q: String?, conv: Int? = null, kind: String? = null, before: Int? = null,
    ): SearchResp {
        return try {
            // A blank query is sent as null; a missing body or failure becomes an unsuccessful
            // response.
            val body = api.search(q?.takeUnless { it.isBlank() }, conv, kind, before).body()
            body ?: SearchResp(false, "搜索失败")
        } catch (_: Exception) { SearchResp(false, "网络错误") }
    }

    /** 确保会话中已加载到指定消息：未加载过先拉首屏，否则向前翻页，翻页次数有上限。 */
    suspend fun ensureLoaded(conv: Int, id: Int): Boolean {
        // Loads the newest page when the conversation is absent, then at most 30 older pages; it
        // stops early when hasMore is false or a load fails.
        var pages = 0
        while (true) {
            if (_messages.value[conv]?.any { it.id == id } == true) return true
            if (_messages.value[conv] == null) {
                if (!loadMessages(conv, older = false)) return false
            } else {
                if (pages++ >= 30 || _more.value[conv] == false) return false
                if (!loadMessages(conv, older = true)) return false
            }
        }
    }

    /**
     * Loads the stored token only when none is held.
     */
    suspend fun ensureToken() { if (token.isNullOrEmpty()) token = dataStore.token.first() }

    /** 通知栏 Direct Reply：确保 token 与会话已就绪后发送回复；
     *  发送成功时清零该会话未读并上报已读。
     *  返回回复是否已送达。 */
    suspend fun replyFromNotification(conv: Int, text: String): Boolean {
        ensureToken()
        // me == 0 means no chat state has been loaded; a bootstrap failure is ignored and the send
        // is tried anyway.
        if (_state.value.me == 0) runCatching { bootstrap() }
        // Any error text means failure; the bubble stays marked failed in the conversation.
        sendText(conv, text)?.let { return false }
        // Unread and the mention flag are cleared locally only when the conversation is known; the
        // read report is sent either way and its failure ignored.
        _state.value.convs[conv]?.let { c ->
            _state.update {
                it.copy(convs = it.convs + (conv to c.copy(unread = 0, mentioned = false)))
            }
        }
        runCatching { api.read(mapOf("conv" to conv)) }
        return true
    }

    /** 通知栏"标为已读"按钮：标记已读并撤掉该会话的通知。 */
    suspend fun markReadFromNotification(conv: Int) {
        // Known conversations go through markRead, which also skips the request when nothing is
        // unread; unknown ones are reported straight to the server.
        ensureToken()
        notifier.cancel(conv)
        if (_state.value.convs[conv] != null) markRead(conv)
        else runCatching { api.read(mapOf("conv" to conv)) }
    }

    /** 会话静音：先更新本地状态，再同步到服务端（flags），同步失败忽略。 */
    suspend fun setMuted(conv: Int, muted: Boolean) {
        // The local mute set changes first, so the unread total updates at once even if the server
        // call fails.
        _state.update { s ->
            s.copy(muted = if (muted) s.muted + conv else s.muted - conv)
        }
        // 即时撤掉该会话已送达的通知。
        if (muted) notifier.cancel(conv)
        runCatching { api.flags(mapOf("conv" to conv, "muted" to muted)) }
    }

    fun setDraft(conv: Int, text: String) {
        // Blank text clears the draft; an unchanged value returns before the flow or preferences
        // are touched.
        val v = text.ifBlank { null }
        if (_drafts.value[conv] == v) return
        _drafts.update { cur -> if (v == null) cur - conv else cur + (conv to v) }
        // apply() on the editor writes asynchronously; the flow already holds the new value.
        draftPrefs.edit().apply { if (v == null) remove(conv.toString()) else putString(conv.toString(), v) }.apply()
    }

    /** 合并会话：已有本地会话时保留其未读数，新数据缺少最新消息时沿用本地的。 */
    private fun putConv(c: ChatConv?) {
        // A null conversation is ignored. For a known id the server copy is used, but the local
        // unread count is kept and a missing last message falls back to the local one.
        if (c != null) _state.update { it.copy(convs = it.convs + (c.id to (
            it.convs[c.id]?.let { o -> c.copy(unread = o.unread,
                last = c.last ?: o.last) } ?: c))) }
    }

    suspend fun groupUpdate(conv: Int, title: String? = null, add: List<Int> = emptyList()): String? =
        try {
            // A blank title and an empty add list are omitted from the request.
            val body = buildMap<String, Any> {
                put("conv", conv)
                if (!title.isNullOrBlank()) put("title", title)
                if (add.isNotEmpty()) put("add", add)
            }
            val r = api.groupUpdate(body).body()
            if (r?.ok == true) {
                putConv(r.conv)
                null
            } else r?.error ?: "操作失败"
        } catch (e: Exception) {
            "网络错误"
        }

    suspend fun groupRemove(conv: Int, users: List<Int>): String? =
        try {
            val r = api.groupRemove(mapOf("conv" to conv, "users" to users)).body()
            if (r?.ok == true) {
                putConv(r.conv)
                null
            } else r?.error ?: "操作失败"
        } catch (e: Exception) {
            "网络错误"
        }

    suspend fun leaveGroup(conv: Int): String? =
        try {
            // On success the draft, notifications, mute entry, conversation and loaded messages
            // are all removed locally.
            val r = api.groupLeave(mapOf("conv" to conv)).body()
            if (r?.ok == true) {
                notifier.cancel(conv)
                setDraft(conv, "")
                _state.update { it.copy(convs = it.convs - conv, muted = it.muted - conv) }
                _messages.update { it - conv }
                null
            } else r?.error ?: "退出失败"
        } catch (e: Exception) {
            "网络错误"
        }

    suspend fun setPinned(conv: Int, pinned: Boolean) {
        try {
            // Local pinning is applied even when the request fails.
            api.flags(mapOf("conv" to conv, "pinned" to pinned))
        } catch (e: Throwable) {
            // best-effort
        }
        _state.update { s ->
            val c = s.convs[conv] ?: return@update s
            s.copy(convs = s.convs + (conv to c.copy(pinned = pinned)))
        }
    }

    suspend fun removeConv(conv: Int) {
        try {
            // Sent with remove set to true; the conversation and its messages are dropped locally
            // whatever the server answers.
            api.clear(mapOf("conv" to conv, "remove" to true))
        } catch (e: Throwable) {
            // best-effort
        }
        notifier.cancel(conv)
        _state.update { s -> s.copy(convs = s.convs - conv) }
        _messages.update { it - conv }
    }

    suspend fun clearHistory(conv: Int) {
        try {
            api.clear(mapOf("conv" to conv))
        } catch (e: Throwable) {
            // best-effort
        }
        // An empty list stays in place, so the conversation still counts as loaded and later poll
        // messages are merged into it.
        _messages.update { it + (conv to emptyList()) }
        _state.update { s ->
            val c = s.convs[conv] ?: return@update s
            s.copy(convs = s.convs + (conv to c.copy(unread = 0, last = null)))
        }
    }

    // 语音转文字：同一条消息正在转写（state == 0）时不重复请求
    fun transcribe(m: ChatMsg) {
        // Ids at or below zero are skipped, as are messages already being transcribed; a finished
        // or failed entry can be requested again.
        if (m.id <= 0) return
        if (_transcripts.value[m.id]?.state == 0) return
        _transcripts.update { it + (m.id to Transcript(0)) }
        scope.launch {
            val r = runCatching { api.transcribe(mapOf("id" to m.id)) }.getOrNull()
            val body = r?.body()
            // A 503 gets its own text; any other failure uses the server error or "转文字失败".
            val t = if (body != null && body.ok) Transcript(1, body.text ?: "")
                else if (r != null && r.code() == 503) Transcript(2, "转文字服务暂时不可用")
                else Transcript(2, body?.error ?: "转文字失败")
            _transcripts.update { it + (m.id to t) }
        }
    }

    fun hideTranscript(id: Int) {
        // Removing the entry also allows a new request for that message.
        _transcripts.update { it - id }
    }

    // 输入状态通知，3 秒内最多发送一次
    fun typing(conv: Int) {
        val now = System.currentTimeMillis()
        // A single timestamp is shared by all conversations, so typing in another one within 3 s
        // sends nothing.
        if (now - lastTyping < 3000L) return
        lastTyping = now
        scope.launch { runCatching { api.typing(mapOf("conv" to conv)) } }
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T : Throwable> rethrow(e: Throwable): Nothing = throw e

    /**
     * Streams from the opener and reports progress as a fraction of length; a length of zero or
     * below reports nothing.
     */
    private class ProgressBody(private val open: () -> java.io.InputStream?, private val length: Long,
        private val type: MediaType?, private val onProgress: (Float) -> Unit) : RequestBody() {
        override fun contentType() = type; override fun contentLength() = length
        override fun writeTo(sink: BufferedSink) {
            val ins = open() ?: throw java.io.IOException("读不到文件")
            var done = 0L; var lastPct = 0L
            ins.use {
                val buf = ByteArray(65536); var n: Int
                while (it.read(buf).also { n = it } >= 0) {
                    sink.write(buf, 0, n); done += n
                    // Reports after more than 256 KiB since the last report and at completion: for
                    // 1 MiB read in full 64 KiB chunks, at 320, 640, 960 and 1024 KiB.
                    if (length > 0 && (done - lastPct > 262144L || done == length)) {
                        lastPct = done; onProgress(done.toFloat() / length)
                    }
                }
            }
        }
    }

        private companion object {
                const val KEY_AUTH = "mtcchat:auth"
                const val KEY_CURSOR = "mtcchat:cursor"
        }
}
