package cn.belmedex.mtclab.chat

import android.content.Context
import cn.belmedex.mtclab.auth.SessionGuard
import cn.belmedex.mtclab.data.repository.DataStoreRepository
import com.google.gson.Gson
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import cn.belmedex.mtclab.util.ServerAddress

/**
 * IM 单例：聊天状态放在内存 StateFlow；stop() 清空内存状态与本地缓存。
 */
@Singleton
class ChatRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val dataStore: DataStoreRepository,
) {
    val notifier = ChatNotifier(context)

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    private val _messages = MutableStateFlow<Map<Int, List<ChatMsg>>>(emptyMap())
    val messages: StateFlow<Map<Int, List<ChatMsg>>> = _messages.asStateFlow()

    private val _more = MutableStateFlow<Map<Int, Boolean>>(emptyMap())
    val hasMore: StateFlow<Map<Int, Boolean>> = _more.asStateFlow()

    private val _transcripts = MutableStateFlow<Map<Int, Transcript>>(emptyMap())
    val transcripts: StateFlow<Map<Int, Transcript>> = _transcripts.asStateFlow()

    val pendingOpen = MutableStateFlow<Int?>(null)

    @Volatile var activeConv: Int? = null   // 当前正在看的会话
    @Volatile var appForeground: Boolean = false

    private var cursor = 0
    private var lastTyping: Long = 0L
    private var ut: Long = 0L
    private var v: Long = 0L
    @Volatile private var token: String? = null
    private var loopJob: Job? = null
    private var saveJob: Job? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val bootLock = Mutex()

    val apiBase = ServerAddress.api
    private val webBase = ServerAddress.web

    private val http = OkHttpClient.Builder()
        .addNetworkInterceptor(SessionGuard.interceptor)
        .addInterceptor(Interceptor { chain ->
            val t = token
            val builder = chain.request().newBuilder()
            if (!t.isNullOrEmpty()) builder.header("Authorization", "Token $t")
            builder.header("Accept", "application/json")
            chain.proceed(builder.build())
        })
        .connectTimeout(15L, TimeUnit.SECONDS)
        .readTimeout(60L, TimeUnit.SECONDS)
        .writeTimeout(180L, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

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
        if (loopJob?.isActive == true) return
        loopJob = scope.launch { runLoop() }
    }

    fun stop() {
        loopJob?.cancel(); loopJob = null
        token = null; cursor = 0; v = 0L; ut = 0L
        _state.value = State()
        _messages.value = emptyMap()
        _more.value = emptyMap()
        notifier.cancelAll()
        saveJob?.cancel()
        // 本机聊天缓存一并删除
        getCacheFile().delete()
    }

    /** 循环运行中时再跑一次 bootstrap。 */
    fun resync() {
        if (loopJob?.isActive == true) scope.launch { runCatching { bootstrap() } }
    }

    private var tempId = -1
    private val retries = ConcurrentHashMap<Int, suspend () -> String>()
    val sendErrors = MutableSharedFlow<String>(extraBufferCapacity = 8)

    private val _progress = MutableStateFlow<Map<Int, SendProgress>>(emptyMap())
    val progress: StateFlow<Map<Int, SendProgress>> = _progress.asStateFlow()

    private val gson = Gson()
    private val CACHE_MSGS = 200
    private val CACHE_CONVS = 40

    val pendingJump = MutableStateFlow<Pair<Int, Int>?>(null)

    private val draftPrefs = context.getSharedPreferences("chat_drafts", Context.MODE_PRIVATE)
    // 草稿：键是会话 id，只收非空白文本
    private val _drafts = MutableStateFlow<Map<Int, String>>(
        draftPrefs.all.mapNotNull { (key, value) ->
            key.toIntOrNull()?.let { id ->
                (value as? String)?.takeIf { it.isNotBlank() }?.let { id to it }
            }
        }.toMap()
    )
    val drafts: StateFlow<Map<Int, String>> = _drafts.asStateFlow()
}
