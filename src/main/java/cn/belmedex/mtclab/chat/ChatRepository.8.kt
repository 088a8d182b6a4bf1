package cn.belmedex.mtclab.chat

import android.content.Context
import com.google.gson.Gson
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@Singleton
class ChatRepository @Inject constructor(
    @ApplicationContext private val context: Context,
) {

    private val _state = MutableStateFlow(State())
    private val _messages = MutableStateFlow<Map<Int, List<ChatMsg>>>(emptyMap())
    val messages: StateFlow<Map<Int, List<ChatMsg>>> = _messages
    private val _more = MutableStateFlow<Map<Int, Boolean>>(emptyMap())

    private val scope = AppScope.scope

    private val api: ChatApi = AppScope.api<ChatApi>()

    private val gson: Gson = AppScope.gson

    // 滚动缓存的规模（落盘上限）
    private val CACHE_MSGS = 200   // 每会话保留最近 N 条
    private val CACHE_CONVS = 50    // 缓存最近 N 个会话的 meta/消息

    suspend fun listFavorites(kind: String? = null, before: Int? = null): FavListResp {
        return try { api.favList(kind, before).body() ?: FavListResp(false, "加载失败") }
        catch (_: Exception) { FavListResp(false, "网络错误") }
    }

    suspend fun removeFavorite(id: Int): Boolean {
        return try { api.favRemove(mapOf("ids" to listOf(id))).body()?.ok == true }
        catch (_: Exception) { false }
    }

    /** 设置隐身开关。返回 null=成功，否则为错误信息。 */
    suspend fun setInvisible(on: Boolean): String? {
        return try {
            val r = api.status(mapOf("invisible" to on)).body()
            if (r?.ok == true) {
                // The stored flag is the server's returned value, not the requested one.
                _state.update { it.copy(invisible = r.invisible) }
                null
            } else r?.error ?: "设置失败"
        } catch (_: Exception) {
            "网络错误"
        }
    }

    // ===== 滚动缓存（本地快照，先写临时文件再改名落盘）=====

    private val cacheFile: File get() = File(context.filesDir, "chat_cache.json")

    private fun loadCache() {
        val snap = runCatching {
            cacheFile.takeIf { it.exists() }?.readText()?.let { gson.fromJson(it, ChatSnapshot::class.java) }
        }.getOrNull() ?: return
        // A snapshot with me == 0 is ignored and the state stays empty.
        if (snap.me == 0) return
        _state.value = State(
            booted = true,
            me = snap.me,
            users = snap.users.associateBy { it.id },
            convs = snap.convs.associateBy { it.id },
            receipts = snap.receipts.toIntMap(),
            status = "离线：正在连接服务器…",
            muted = snap.muted.toSet(),
            fromCache = true,
        )
        _messages.value = snap.messages.groupBy { it.conv }.mapValues { (_, v) -> v.sortedBy { it.id } }
        // Every cached conversation is marked as possibly having older history.
        _more.value = _messages.value.keys.associateWith { true }
    }

    private var saveJob: Job? = null
    private fun startAutoSave() {
        // Only one saver runs; repeat calls while it is active do nothing.
        if (saveJob?.isActive == true) return
        saveJob = scope.launch {
            // 防抖 1s 合并：连续收发只写一次盘，降低滚动缓存抖动
            combine(_state, _messages) { s, m -> s to m }.conflate().collect { (s, m) ->
                saveCache(s, m)
                // conflate keeps only the newest state pair during this pause, so disk is written
                // at most once per second and the latest change is still written afterwards.
                delay(1000)
            }
        }
    }
    private fun saveCache(s: State, m: Map<Int, List<ChatMsg>>) {
        // 最近会话集合，只缓存之内(CACHE_MSGS/条)
        val keepConvs = s.sortedConvs().map { it.id }.take(CACHE_CONVS).toSet()
        // Only messages with id > 0 are cached, at most CACHE_MSGS newest per conversation (lists
        // are id-ascending), e.g. 50 × 200 = 10,000 messages at most.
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
        // Writing the .part file and then renaming keeps a half-written file from replacing the
        // cache; any error is swallowed and the previous file stays.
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
            // A blank query is sent as null.
            val body = api.search(q?.takeUnless { it.isBlank() }, conv, kind, before).body()
            body ?: SearchResp(false, "搜索失败")
        } catch (_: Exception) { SearchResp(false, "网络错误") }
    }

    // 待定位的消息
    val pendingJump = MutableStateFlow<Pair<Int, Int>?>(null)

}
