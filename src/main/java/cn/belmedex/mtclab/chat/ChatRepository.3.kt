package cn.belmedex.mtclab.chat

import com.squareup.moshi.Json
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import okhttp3.WebSocket

/** 聊天仓库：合并轮询结果，维护会话、消息与通知。 */
@Singleton
class ChatRepository
@Inject
constructor(
        private val api: ChatApi,
        private val store: TokenStore,
        private val notifier: ChatNotifier,
) {

        data class State(
                val loggedIn: Boolean = false,
                val userId: Int = 0,
                val me: Int = 0,
                val convs: Map<Int, ChatConv> = emptyMap(),
                val users: Map<Int, ChatUser> = emptyMap(),
                val receipts: Map<Int, Map<Int, Int>> = emptyMap(),
                val typing: Map<Int, List<Int>> = emptyMap(),
                val online: Set<Int> = emptySet(),
                val usePollingOnly: Boolean = false,
                val auth: String = "",
                val error: String? = null,
                val loading: Boolean = false,
                val muted: Set<Int> = emptySet(),
                val invisible: Boolean = false,
        ) {
                /**
                 * Only users with a key in receipts are listed.
                 */
                private fun featured(): List<ChatUser> = users.values.filter { it.id in receipts }

                fun name(userId: Int?): String {
                        val m = users[userId]
                        // Unknown users and null ids fall back to the "@%d" format with the id.
                        return if (m?.name != null) m.name else AppI18n.strf("@%d", userId)
                }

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

                fun roster(): List<ChatUser> = featured().filter { !(it.staff || it.system) }
                fun staff(): List<ChatUser> = featured().filter { it.staff || it.system }
                /**
                 * True only when my receipts map this user to a conv whose kind is "p2p".
                 */
                fun mutual(userId: Int): Boolean {
                        val m = users[userId] ?: return false
                        val r = receipts[me] ?: return false
                        val cid = r[userId] ?: return false
                        return convs[cid]?.kind == "p2p"
                }
                fun roleKind(userId: Int): RoleKind {
                        val m = users[userId] ?: return RoleKind.Normal
                        // Staff takes precedence over mutual.
                        return when {
                                m.staff -> RoleKind.Staff
                                mutual(userId) -> RoleKind.Mutual
                                else -> RoleKind.Normal
                        }
                }
                fun status(userId: Int): String? {
                        val m = users[userId] ?: return null
                        return m.status.ifEmpty { null }
                }
                fun presence(userId: Int): String {
                        val m = users[userId] ?: return ""
                        if (userId == me) return AppI18n.str("chat_online")
                        if (!m.visible) return AppI18n.str("chat_offline")
                        return if (userId in online) AppI18n.str("chat_online") else AppI18n.str("chat_offline")
                }
                fun signed(userId: Int): Boolean? {
                        val o = users[userId]
                        // Null for staff and for unknown users.
                        return if (o != null && o.staff) null else o?.signed
                }
                fun points(userId: Int): Int? {
                        val o = users[userId]
                        return if (o != null && o.staff) null else o?.hp
                }
                fun isVisible(userId: Int): Boolean {
                        if (userId == me) return true
                        // Unknown users count as visible.
                        return users[userId]?.visible ?: true
                }
                fun ownerName(userId: Int): String? {
                        var o: ChatUser? = null
                        for (u in users.values) {
                                // Returns the first match in map iteration order.
                                if (u.master == userId) {
                                        o = u
                                        break
                                }
                        }
                        return if (o != null) o.name else null
                }
                fun title(conv: ChatConv): String {
                        if (conv.title.isNotEmpty()) return conv.title
                        if (conv.kind == "p2p") {
                                // In a p2p conv with only me as a member, my own name is used.
                                // With no members at all, 0 is used.
                                val peer =
                                        conv.members.firstOrNull { it != me }
                                                ?: conv.members.firstOrNull()
                                                ?: 0
                                return name(peer)
                        }
                        return if (conv.name.isNotEmpty()) conv.name else AppI18n.strf("@%d", conv.id)
                }
        }

        private val _state = MutableStateFlow(State())
        val state: StateFlow<State> = _state

        private val _messages = MutableStateFlow<Map<Int, List<ChatMsg>>>(emptyMap())
        val messages: StateFlow<Map<Int, List<ChatMsg>>> = _messages

        private var auth: String = ""
        private var cursor = 0
        private var syncUpdatedAt = 0L
        private var revision = 0L
        private val seq = AtomicLong(0)
        private var polling = false
        private var webSocket: WebSocket? = null
        @Volatile private var appForeground = false
        @Volatile private var activeConv: Int? = null


        private data class LocalUnread(
                @Json(name = "unread") val unread: Int = 0,
                @Json(name = "mentioned") val mentioned: Boolean = false,
        )

        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

        // Merges one poll response into state and the message cache, then sends notifications and
        // may schedule markRead or bootstrap. Both flows are published only after every conv has
        // been processed.
        private fun apply(p: PollResp) {
                val prevCursor = cursor
                /**
                 * The cursor only moves forward, so an older response cannot rewind it. prevCursor
                 * keeps the value from before this poll and decides below which messages count as
                 * new.
                 */
                cursor = maxOf(cursor, p.cursor)
                revision = p.v
                syncUpdatedAt = maxOf(syncUpdatedAt, p.ut)
                val cur = _state.value
                val me = cur.me

                val users = cur.users + p.users.associateBy { it.id }
                // 本次轮询带回的会话
                val polledConvs = p.convs.associateBy { it.id }
                val convs = (cur.convs + polledConvs).toMutableMap()
                val msgs = _messages.value.toMutableMap()

                val clearedMap = p.cleared
                for ((sid, cre) in clearedMap) {
                        val sid = sid.toInt()
                        val sc = sid
                        val cre = cre
                        val conv = convs[sc]
                        if (conv != null) {
                                if (cre > conv.cleared) {
                                        convs[sc] = conv.copy(cleared = cre)
                                }
                        }
                        // 去掉清空点及之前的已发送消息，保留本地待发（id < 0）的
                        msgs[sc] = msgs[sc]?.filter { !((it.id <= cre) && (it.id >= 0)) } ?: continue
                }

                if (p.hidden.isNotEmpty()) {
                        val hidden = p.hidden.toSet()
                        // Hidden ids are removed from every loaded list, not only from the convs
                        // touched in this poll.
                        for ((sc, list) in msgs) { msgs[sc] = list.filter { !(it.id in hidden) } }
                }

                val mine = p.mine
                /**
                 * A null list leaves the convs unchanged. A non-null list is the full membership,
                 * so any conv missing from it loses its messages and notification too.
                 */
                if (mine != null) {
                        val keep = mine.toSet()
                        for (removed in convs.keys.toList()) {
                                if (!(removed in keep)) {
                                        convs.remove(removed)
                                        msgs.remove(removed)
                                        notifier.cancel(removed)
                                }
                        }
                }

                val arrivals = mutableListOf<ChatMsg>()
                var sawKickJoin = false
                val convsTouched = mutableSetOf<Int>()

                /**
                 * Sorting by id lets the last-message check and merge see messages in increasing
                 * order.
                 */
                for (m in p.messages.sortedBy { it.id }) {
                        val conv = m.conv
                        convsTouched.add(conv)

                        // 已知会话里出现新的系统消息而服务端未下发该会话：需要重新拉取
                        if (m.kind == "system" && m.id > prevCursor &&
                                        (cur.convs.containsKey(conv)) && (!polledConvs.containsKey(conv))
                        ) {
                                sawKickJoin = true
                        }

                        // Merges only into lists that are already loaded. Unloaded convs get no
                        // partial list here.
                        msgs[conv]?.let { sub -> msgs[conv] = merge(sub, m) }

                        var conv1 = convs[conv]
                        if (conv1 != null) {
                                // An id equal to the current last one still replaces it, so an
                                // updated copy of the same message takes effect.
                                if (!(m.id < (conv1.last?.id ?: 0))) {
                                        conv1 = conv1.copy(
                                                last = m,
                                                at = maxOf(conv1.at, m.at),
                                        )
                                }

                                val isNew = m.id > prevCursor
                                val other =
                                        m.sender?.let { it != me } == true &&
                                                m.kind != "system" &&
                                                !m.recalled

                                // Read once so the unread check and the notification check use the
                                // same value, even if activeConv changes meanwhile.
                                val activeConv1 = activeConv

                                if (isNew) {
                                        // Convs sent in this poll keep the unread value they came
                                        // with. Only convs not sent are counted here, and a conv
                                        // open in the foreground is never counted.
                                        if (other && !(conv in polledConvs.keys)) {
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

                                if (isNew && other) {
                                        if (!appForeground) {
                                                arrivals.add(m)
                                        } else if (!(activeConv1 != null && activeConv1 == conv)) {
                                                arrivals.add(m)
                                        }
                                }
                                // 自己发出的新消息：会话视为已读
                                if (isNew && m.sender == me) {
                                        conv1 = conv1.copy(
                                                read = maxOf(conv1.read, m.id),
                                                unread = 0,
                                                mentioned = false,
                                        )
                                }
                                // Unknown convs are not created from messages alone. They only
                                // appear through polled convs.
                                convs[conv] = conv1
                        }
                }

                /**
                 * Receipts are merged per key, while typing and online below are replaced
                 * wholesale on each poll.
                 */
                val receipts =
                        if (p.receipts.isNotEmpty()) cur.receipts + p.receipts.toIntMap()
                        else cur.receipts

                val typing = p.typing.entries.associate { (k, ids) -> k.toInt() to ids }
                _state.value =
                        cur.copy(
                                convs = convs,
                                users = users,
                                receipts = receipts,
                                typing = typing,
                                online = p.online.toSet(),
                                error = null,
                                invisible = p.invisible ?: cur.invisible
                        )
                _messages.value = msgs

                /**
                 * Runs after publishing so that title and unread reflect this poll. Muted convs
                 * still notify when the message mentions me.
                 */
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
                if (opened != null && appForeground && (opened in convsTouched)) {
                        scope.launch { markRead(opened) }
                }

                /**
                 * A system message in a known conv that the server did not resend triggers a full
                 * bootstrap after 300 ms. Its failure is ignored.
                 */
                if (sawKickJoin) {
                        scope.launch {
                                delay(300)
                                runCatching { bootstrap() }
                        }
                }
        }

        // Replaces a message with the same id. Otherwise it removes the pending local copy with
        // the same cid, then inserts before the first positive id that is larger, or appends.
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
                // Negative ids are never used as insertion points, so pending messages stay at
                // their current positions.
                val j = out.indexOfFirst { it.id > m.id && it.id > 0 }
                if (j >= 0) out.add(j, m) else out.add(m)
                return out
        }

        private companion object {
                const val KEY_AUTH = "mtcchat:auth"
                const val KEY_CURSOR = "mtcchat:cursor"
        }
}
