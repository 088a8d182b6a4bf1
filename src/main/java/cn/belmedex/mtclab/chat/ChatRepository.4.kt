package cn.belmedex.mtclab.chat

import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

// 聊天仓库：历史消息、已读、会话创建与乐观发送的本地状态。
//   - 切换会话时拉取一页历史（loadMessages），按 id 去重合并；
//   - 发送乐观插入（id 负数），成功后 replaceLocal 换成真消息，失败 markFailed；
//   - markRead 推进已读游标 + 清角标。

@Singleton
class ChatRepository @Inject constructor(
    private val api: ChatApi,
    private val notifier: ChatNotifier,
) {

    // ── 状态 ───────────────────────────────────────────────────────────────
    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    // convId → 消息（老→新）
    private val _messages = MutableStateFlow<Map<Int, List<ChatMsg>>>(emptyMap())
    val messages: StateFlow<Map<Int, List<ChatMsg>>> = _messages.asStateFlow()

    // convId → 是否还有更早的消息（loadMessages 翻页用）
    private val _more = MutableStateFlow<Map<Int, Boolean>>(emptyMap())

    private var tempId = 0
    /**
     * Under the lock each call yields a distinct id: -1, then -2, and so on.
     */
    private fun nextTemp(): Int = synchronized(this) { --tempId } // 负数临时 id

    // 发送失败 → 待重试 { tempFailedId → 重发动作 }
    private val retries = ConcurrentHashMap<Int, suspend () -> String>()

    // ── 加载 / 翻页 ────────────────────────────────────────────────────────

    /** 拉取一页历史消息。older=true 取 beforeId 之前的更早一页；否则拉最新一页。 */
    suspend fun loadMessages(conv: Int, older: Boolean): Boolean {
        val cur = _messages.value[conv].orEmpty()
        // Negative temporary ids are skipped, so the cursor is the oldest server message. With
        // none held, an older request returns false without calling the api.
        val beforeId = if (older) cur.firstOrNull { it.id > 0 }?.id else null
        if (older && beforeId == null) return false
        val resp = api.messages(conv, beforeId).body() ?: return false
        if (!resp.ok) return false
        // 原子合并：取最新态 → 重算 → CAS；仅 CAS 失败才重试，绝不吞掉并发写。
        while (true) {
            val old = _messages.value
            val existing = old[conv].orEmpty()
            val merged = if (older) {
                // 更早一页：排到当前列表之前；去重保持老→新
                (resp.messages + existing)
            } else {
                // 最新一页：保留本地未确认消息（负数 id）与早于本页的已有消息。
                val optimistic = existing.filter { it.id < 0 }
                // Messages below the first id of the fetched page are kept. For example, with
                // 1..50 held and a page of 41..60, the result is 1..40, then 41..60, then the
                // negative-id bubbles. An empty page uses Int.MAX_VALUE, so every positive message
                // stays.
                val floor = resp.messages.firstOrNull()?.id ?: Int.MAX_VALUE
                existing.filter { it.id > 0 && it.id < floor } + resp.messages + optimistic
            }
            // distinctBy keeps the first occurrence, so on an older page the fetched copy of a
            // duplicate wins over the held one.
            val deduped = merged.distinctBy { it.id } // 老→新
            // On a lost race the whole merge is recomputed from the fresh map, so a concurrent
            // putLocal or replaceLocal is not overwritten.
            if (_messages.compareAndSet(old, old + (conv to deduped))) break
        }
        // The flag is set only on the first load or when paging back. A later refresh of the
        // newest page leaves a known flag alone.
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
        // This falls back to the conversation's last message, then to 0.
        val last = _messages.value[conv]?.lastOrNull { it.id > 0 }?.id ?: c.last?.id ?: 0
        // 已读且无未读/@ → 无需动作
        if (c.unread == 0 && !c.mentioned && c.read >= last) return
        // 本地立即清角标
        while (true) {
            val old = _state.value
            val updated = c.copy(unread = 0, read = maxOf(c.read, last), mentioned = false)
            if (_state.compareAndSet(old, old.copy(convs = old.convs + (conv to updated)))) break
        }
        // 上报已读（REST），失败忽略。
        runCatching {
            api.read(mapOf("conv" to conv))
        }
    }

    // ── 发起私聊 / 新建群聊 ────────────────────────────────────────────────

    /** 发起跟某人的私聊，返回会话 id。 */
    suspend fun openDirect(userId: Int): Int? {
        val resp = api.open(mapOf("user" to userId)).body() ?: return null
        val c = resp.conv ?: return null
        // 写进本地会话表
        while (true) {
            val old = _state.value
            if (_state.compareAndSet(old, old.copy(convs = old.convs + (c.id to c)))) break
        }
        return c.id
    }

    /** 新建群聊：返回新群会话 id（或错误）。 */
    suspend fun createGroup(title: String, members: List<Int>): Result<Int> {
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
        while (true) {
            val old = _messages.value
            val cur = old[conv].orEmpty()
            if (_messages.compareAndSet(old, old + (conv to cur + m))) break
        }
    }

    /** 发送成功后：把临时气泡换成服务端真消息（按 id 去重入位），并推进已读 + 会话预览。 */
    fun replaceLocal(conv: Int, tempId: Int, m: ChatMsg?) {
        while (true) {
            val oldMsgs = _messages.value
            val cur = oldMsgs[conv].orEmpty().filter { it.id != tempId }
            // m is skipped if an earlier load already inserted it.
            val list = if (m != null && cur.none { it.id == m.id }) merge(cur, m) else cur
            if (_messages.compareAndSet(oldMsgs, oldMsgs + (conv to list))) break
        }
        if (m != null) {
            while (true) {
                val old = _state.value
                // If the conversation is unknown, only the message list changes.
                val c = old.convs[conv] ?: break
                // maxOf keeps at and read from moving backwards when an older message is confirmed
                // late.
                val up = c.copy(at = maxOf(c.at, m.at), unread = 0, last = m, read = maxOf(c.read, m.id))
                if (_state.compareAndSet(old, old.copy(convs = old.convs + (conv to up)))) break
            }
        }
    }

    /** 发送失败：临时气泡标 failed，并记下重发动作供用户点重发。 */
    fun markFailed(conv: Int, tempId: Int, retry: (suspend () -> String)? = null) {
        // Retries are keyed by the temporary id that stays on the failed bubble.
        if (retry != null) retries[tempId] = retry
        while (true) {
            val old = _messages.value
            val list = old[conv].orEmpty().map { m ->
                if (m.id == tempId) m.copy(status = 2) else m
            }
            if (_messages.compareAndSet(old, old + (conv to list))) break
        }
    }

}
