package cn.belmedex.mtclab.chat

import cn.belmedex.mtclab.data.repository.DataStoreRepository
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class ChatRepository @Inject constructor(

    private val api: ChatApi,

    private val dataStore: DataStoreRepository

) {

    private val _state = MutableStateFlow(State())

    private val _messages = MutableStateFlow<Map<Int, List<ChatMsg>>>(emptyMap())

    @Volatile private var appForeground = false

    @Volatile private var token: String? = null

    private var cursor = 0

    private var ut = 0L

    private var v = 0L

    private val bootLock = Mutex()

    private suspend fun runLoop() {

        token = dataStore.token.first()

        // Without a token the loop never starts.
        if (token.isNullOrEmpty()) return

        if (!_state.value.ready) loadCache()

        startAutoSave()

        var backoff = 2_000L

        while (true) {

            try {

                if (!_state.value.ready || _state.value.offline) bootstrap()

                val ids = _state.value.convs.keys.joinToString(",")

                val poll = api.poll(

                    cursor,

                    v,

                    ut,

                    ids,

                    // 1 while the app is in the background
                    if (appForeground) 0 else 1

                )

                if (poll.code() == 401) {

                    _state.update {

                        it.copy(

                            notice = "登录已失效，请重新登录",

                        )

                    }

                    // A 401 ends the loop for good; it is not retried.
                    return

                }

                val body = poll.body()

                if (body?.ok != true) {

                    throw IllegalStateException(body?.error ?: "HTTP ${poll.code()}")

                }

                apply(body)

                // One successful poll resets the delay to 2 seconds.
                backoff = 2_000L

            } catch (e: CancellationException) {

                // Cancellation must propagate so the loop stops when its coroutine is cancelled,
                // instead of being reported as a network error and retried.
                throw e

            } catch (e: Exception) {

                _state.update { it.copy(notice = "网络不稳定，正在重连…") }

                delay(backoff)

                // Delays run 2, 4, 8, 16, then stay at 30 seconds.
                backoff = (backoff * 2).coerceAtMost(30_000L)

            }

        }

    }

    suspend fun bootstrap() {

        // The lock keeps concurrent bootstraps from interleaving their writes to cursor, v, ut and
        // state.
        bootLock.withLock {

            if (token.isNullOrEmpty()) {

                token = dataStore.token.first()

            }

            val bootstrap = api.bootstrap()

            val body = bootstrap.body()

            if (body?.ok != true) {

                throw IllegalStateException(body?.error ?: "HTTP ${bootstrap.code()}")

            }

            cursor = body.cursor

            v = body.v

            ut = body.ut

            _state.value = _state.value.copy(

                ready = true,

                me = body.me,

                users = body.users.associateBy { it.id },

                convs = body.convs.associateBy { it.id },

                statuses = body.receipts.toIntMap(),

                online = body.users.filter { it.online }.map { it.id }.toSet(),

                notice = null,

                recallSeconds = body.recallSeconds,

                maxFile = body.maxFile,

                muted = body.muted.toSet(),

                offline = false,

                invisible = body.invisible

            )

            for (id in _messages.value.keys) {

                // Each conversation loads independently, so one failure neither aborts the
                // bootstrap nor skips the rest.
                runCatching { loadMessages(id, older = false) }

            }

        }

    }

    /**
     * Keys that are not numeric make toInt throw, which fails the whole bootstrap.
     */
    private fun Map<String, Map<String, Int>>.toIntMap(): Map<Int, Map<Int, Int>> =

        entries.associate { (k, v) -> k.toInt() to v.entries.associate { (k2, v2) -> k2.toInt() to v2 } }

}
