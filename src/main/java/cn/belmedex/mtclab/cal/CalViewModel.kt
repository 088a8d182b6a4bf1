/*
 * Holds the calendar screen's state in one UiState flow: the month, the selected day, the cached
 * events with the epoch-millisecond window they cover, the user list, and the loading and busy
 * flags. One-off messages go out through a separate shared flow. ensureLoaded, loadAgenda and
 * refresh decide a window and hand it to load, which swaps in the whole event list. The save,
 * complete, delete and fetch calls go to repo.api and fold their results back in through replace,
 * or restore the old event on failure. The user list is requested once at construction.
 */
package cn.belmedex.mtclab.cal

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.belmedex.mtclab.chat.ChatRepository
import cn.belmedex.mtclab.chat.ChatUser
import com.google.gson.Gson
import dagger.hilt.android.lifecycle.HiltViewModel
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import retrofit2.Response

@HiltViewModel
class CalViewModel @Inject constructor(val repo: ChatRepository) : ViewModel() {

    /**
     * loadedFrom == 0 means nothing has been loaded yet; every coverage check treats 0 as "no
     * window".
     */
    data class UiState(
        val month: YearMonth = YearMonth.now(),
        val selected: LocalDate = LocalDate.now(),
        val events: List<CalEvent> = emptyList(),
        val loadedFrom: Long = 0L,      // 已载入范围 [loadedFrom, loadedTo)（epoch 毫秒）
        val loadedTo: Long = 0L,
        val loading: Boolean = false,
        val users: List<CalPerson> = emptyList(),
        val me: Int = 0,
        val busy: Boolean = false,
    )

    private val _ui = MutableStateFlow(UiState())
    val ui: StateFlow<UiState> = _ui.asStateFlow()

    /**
     * With no replay, a message emitted while nothing collects is not kept. The buffer of 4 lets
     * tryEmit succeed without suspending.
     */
    private val _msg = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val msg: SharedFlow<String> = _msg.asSharedFlow()

    val zone: ZoneId = ZoneId.systemDefault()

    init { loadUsers() }

    /** 系统默认时区当天 00:00 的 epoch 毫秒 */
    fun dayStart(d: LocalDate): Long = d.atStartOfDay(zone).toInstant().toEpochMilli()

    /** 月视图 6×7 网格覆盖的日期范围 [start, end)（周一为一周起点） */
    fun gridRange(m: YearMonth): Pair<LocalDate, LocalDate> {
        // Example: March 2024 starts on a Friday, so the grid starts Monday Feb 26 and the
        // exclusive end is Feb 26 + 42 days = Apr 8.
        val first = m.atDay(1).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        return first to first.plusDays(42)
    }

    // ── 错误文案统一化 ───────────────────────────────────────────────────────

    private fun err(r: Response<*>?, body: Any?): String {
        (body as? CalOkResp)?.error?.let { return it }
        // Fallback order: the error field of a successful body, then the error body parsed as
        // CalOkResp. If neither yields text, a generic message is used: network failure when there
        // is no response, otherwise one with the HTTP code.
        return runCatching { r?.errorBody()?.string() }.getOrNull()
            ?.let { runCatching { Gson().fromJson(it, CalOkResp::class.java)?.error }.getOrNull() }
            ?: if (r == null) "网络连接失败，请稍后重试" else "操作失败（${r.code()}）"
    }

    // ── 加载 ────────────────────────────────────────────────────────────────

    fun loadUsers(): Job = viewModelScope.launch {
        // Any failure or a response with ok false is ignored, so users stays empty and me stays 0.
        runCatching { repo.api.calUsers() }.getOrNull()?.body()?.takeIf { it.ok }?.let { r ->
            _ui.update { it.copy(users = r.users, me = r.me) }
        }
    }

    /** 懒加载月视图覆盖范围（±1 月缓冲，切月/滑动即命中）。 */
    fun ensureLoaded(m: YearMonth, force: Boolean = false) {
        val (gs, ge) = gridRange(m)
        // Widens the grid by a month on each side. For March 2024, Feb 26–Apr 8 becomes Jan 26
        // 00:00 to May 8 00:00.
        val from = dayStart(gs.minusMonths(1))
        val to = dayStart(ge.plusMonths(1))
        val st = _ui.value
        // Returns early only if the new window lies wholly inside the loaded one. Otherwise load
        // replaces the window with exactly this one rather than merging the two.
        if (!force && st.loadedFrom != 0L && from >= st.loadedFrom && to <= st.loadedTo) return
        load(from, to)
    }

    /** 议程视图：近 7 天往回 ~90 天往前。 */
    fun loadAgenda(force: Boolean = false) {
        val from = dayStart(LocalDate.now().minusDays(7))
        val to = dayStart(LocalDate.now().plusDays(90))
        val st = _ui.value
        if (!force && st.loadedFrom != 0L && from >= st.loadedFrom && to <= st.loadedTo) return
        // Requests the union of the agenda window and the current window, so month data already
        // held is not dropped. A loadedFrom of 0 counts as absent, and a loadedTo of 0 always
        // loses to the positive to.
        load(minOf(from, st.loadedFrom.takeIf { it != 0L } ?: from), maxOf(to, st.loadedTo))
    }

    private fun load(from: Long, to: Long) = viewModelScope.launch {
        _ui.update { it.copy(loading = true) }
        val resp = runCatching { repo.api.calEvents(from, to) }.getOrNull()
        val body = resp?.body()
        // On any failure the previous events and window stay untouched; only the loading flag is
        // cleared.
        if (resp == null || body == null || !body.ok) {
            _ui.update { it.copy(loading = false) }
            _msg.tryEmit(
                if (resp == null) "网络连接失败，下拉可重试"
                else body?.error ?: "加载失败（${resp.code()}）"
            )
            return@launch
        }
        _ui.update {
            // The event list is replaced wholesale, and the window is recorded only after a
            // successful fetch.
            it.copy(events = body.events, loadedFrom = from, loadedTo = to, loading = false)
        }
    }

    /** 下拉重试当前视图范围的数据。 */
    fun refresh() {
        val st = _ui.value
        // Reloads the last successful window, or, if nothing has loaded yet, forces the current
        // month's window.
        if (st.loadedFrom != 0L) load(st.loadedFrom, st.loadedTo) else ensureLoaded(st.month, true)
    }

    // ── 选择 ────────────────────────────────────────────────────────────────

    fun setMonth(m: YearMonth) {
        _ui.update { it.copy(month = m) }
        ensureLoaded(m)
    }

    fun select(d: LocalDate) {
        // Moves the grid to the selected day's month when it differs; no load is started here.
        _ui.update { it.copy(selected = d, month = if (YearMonth.from(d) != it.month) YearMonth.from(d) else it.month) }
    }

    fun goToday() {
        val today = LocalDate.now()
        _ui.update { it.copy(month = YearMonth.from(today), selected = today) }
        ensureLoaded(YearMonth.from(today))
    }

    fun eventsOn(d: LocalDate, all: List<CalEvent> = _ui.value.events): List<CalEvent> {
        val s = dayStart(d); val e = dayStart(d.plusDays(1))
        // Half-open overlap of [start, end) with the day. A zero-length event counts on the day
        // containing its instant. The sort puts incomplete events (false) before completed ones,
        // then orders by start.
        return all.filter { ev -> ev.start < e && ev.end > s || (ev.start == ev.end && ev.start in s until e) }
            .sortedWith(compareBy({ it.completed }, { it.start }))
    }

    // ── CRUD ────────────────────────────────────────────────────────────────

    /** 把改动并入本地（不触发服务端持久化）。 */
    private fun replace(e: CalEvent?) {
        if (e == null) return
        // Upsert by id: any event with the same id is removed, the new one is appended, and the
        // list is re-sorted by start.
        _ui.update { it.copy(events = (it.events.filter { x -> x.id != e.id } + e).sortedBy { x -> x.start }) }
    }

    /** 新建（id==null）或编辑。通过 done 回调告知是否成功，供调用方收起弹窗。 */
    fun save(id: Int?, title: String, desc: String, start: Long, end: Long, participants: List<Int>,
             completed: Boolean?, done: (Boolean) -> Unit) = viewModelScope.launch {
        _ui.update { it.copy(busy = true) }
        // The completed key is sent only when non-null.
        val body = mutableMapOf<String, Any?>(
            "title" to title, "description" to desc,
            "start" to start, "end" to end, "participants" to participants,
        ).also { if (completed != null) it["completed"] = completed }
        val resp = runCatching {
            if (id == null) repo.api.calAdd(body) else repo.api.calUpdate(id, body)
        }.getOrNull()
        val ok = resp?.body()
        // busy is cleared before the outcome is handled, on both success and failure.
        _ui.update { it.copy(busy = false) }
        if (ok?.ok == true) {
            replace(ok.event)
            _msg.tryEmit(if (id == null) "已创建日程" else "已保存")
            done(true)
        } else {
            _msg.tryEmit(ok?.error ?: err(resp, ok))
            done(false)
        }
    }

    /** 改完成状态：乐观更新 + 回滚。 */
    fun setCompleted(e: CalEvent, value: Boolean) = viewModelScope.launch {
        // Optimistic step: the UI shows the new state at once. The original e is put back if the
        // request fails.
        replace(e.copy(completed = value))
        val resp = runCatching { repo.api.calUpdate(e.id, mapOf("completed" to value)) }.getOrNull()
        val ok = resp?.body()
        if (ok?.ok == true) replace(ok.event)
        else { replace(e); _msg.tryEmit(ok?.error ?: err(resp, ok)) }
    }

    fun delete(e: CalEvent, done: () -> Unit) = viewModelScope.launch {
        val resp = runCatching { repo.api.calDelete(e.id) }.getOrNull()
        val ok = resp?.body()
        // The event is removed locally only on success. On failure done is not called, so the
        // caller's dialog stays open.
        if (ok?.ok == true) {
            _ui.update { it.copy(events = it.events.filter { x -> x.id != e.id }) }
            _msg.tryEmit("已删除")
            done()
        } else {
            _msg.tryEmit(ok?.error ?: err(resp, ok))
        }
    }

    /** 按 id 拉取日程详情，拿到后并入本地列表。 */
    suspend fun fetch(id: Int): CalEvent? {
        // Network errors yield null. The ok flag is not checked; any returned event is merged and
        // returned.
        val resp = runCatching { repo.api.calEvent(id) }.getOrNull()
        val body = resp?.body()
        body?.event?.let { replace(it) }
        return body?.event
    }

    /** 系统用户头像 URL。 */
    fun avatarUrl(p: CalPerson): String? = repo.avatarUrl(ChatUser(p.id, p.name, avatar = p.avatar))
}
