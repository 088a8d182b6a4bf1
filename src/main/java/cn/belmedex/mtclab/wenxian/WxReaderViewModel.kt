/*
 * Holds the state of the paper reader screen and sends every user action to WxRepository, keeping
 * the results in one WxReaderState flow. Each action runs in viewModelScope, and on success the
 * matching part of the state is copied and replaced: paper, PDF file, annotations, chat messages
 * or notes. On failure, most actions put the message on toast. All calls that touch the server use
 * the current pid, so open must come first. The note page view (mode, confirm) lives in Compose
 * state rather than in the flow.
 */
package cn.belmedex.mtclab.wenxian

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import com.google.gson.JsonObject
import java.time.Instant
import java.time.OffsetDateTime
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class WxReaderViewModel @Inject constructor(val repo: WxRepository) : ViewModel() {
    /**
     * Replaced wholesale by open, and changed elsewhere only through update, so concurrent
     * coroutines never overwrite each other's fields.
     */
    private val mutableState = MutableStateFlow(WxReaderState())
    val state: StateFlow<WxReaderState> = mutableState
    /** 状态写入口，供同包的扩展函数（addAnnotation、askAi 等）使用。 */
    internal val _s: MutableStateFlow<WxReaderState> get() = mutableState
    /** 一次性提示（toast）流。 */
    val toast = MutableStateFlow<String?>(null)

    /**
     * Id of the open paper, 0 when none is open or loading failed; the private setter leaves open
     * as its only writer.
     */
    var pid = 0
        private set
    private var pageJob: Job? = null
    private var askJob: Job? = null

    /** 打开（或切换到）指定论文：拉详情 → 下载 PDF。已打开同一篇则不重复。 */
    fun open(id: Int) {
        // Reopening the same paper keeps the loaded state and any running request.
        if (pid == id) return
        pid = id
        // Resets the state and drops any running answer so nothing from the previous paper leaks
        // into the new one.
        askJob?.cancel()
        mutableState.value = WxReaderState()
        viewModelScope.launch {
            when (val papRes = repo.paper(id)) {
                is WxResult.Err -> {
                    // Clears pid only if no other paper was opened meanwhile, so a later open(id)
                    // can try again.
                    if (pid == id) pid = 0
                    mutableState.update { s -> s.copy(error = papRes.msg) }
                }
                is WxResult.Ok -> {
                    val paper = papRes.data
                    mutableState.update { s -> s.copy(paper = paper) }
                    // A child coroutine, so annotations load while the PDF download below is still
                    // running; a failure there leaves anns empty and shows nothing.
                    launch {
                        // 并行加载本篇标注
                        when (val annRes = repo.annotations(id)) {
                            is WxResult.Ok -> mutableState.update { s -> s.copy(anns = annRes.data) }
                            is WxResult.Err -> {}
                        }
                    }
                    // The callback streams download progress into state before the final file or
                    // error arrives.
                    when (val pdf = repo.pdfFile(paper) { f -> mutableState.update { s -> s.copy(progress = f) } }) {
                        is WxResult.Ok -> mutableState.update { s -> s.copy(file = pdf.data) }
                        is WxResult.Err -> mutableState.update { s -> s.copy(error = pdf.msg) }
                    }
                }
            }
        }
    }

    /** 阅读位置变化后 1.5 秒保存上次页，失败静默忽略。 */
    fun savePage(n: Int) {
        // Debounce: calls for pages 3, 4 and 5 within 1.5 s cancel each other, so only page 5 is
        // sent.
        pageJob?.cancel()
        // Captured now so the save goes to the paper that was being read, even if another paper
        // opens during the delay.
        val p = pid
        pageJob = viewModelScope.launch {
            delay(1500)
            repo.patchPaper(p, mapOf("last_page" to n))
        }
    }

    // ---- 标注 ----

    /** 创建标注并拿到服务端 Ann（含 id）后调 [then]；失败仅 toast、不调 then。 */
    fun addAnn(kind: String, color: String, page: Int, rect: FloatArray, comment: String = "", then: (WxAnn) -> Unit = {}) =
        viewModelScope.launch {
            val body: Map<String, Any> = mapOf(
                "rects" to rect.toList(), "kind" to kind, "page" to page, "color" to color, "comment" to comment
            )
            // The new annotation joins anns only after the server returns it with its id, so later
            // updates and deletes can match on that id.
            when (val r: WxResult<WxAnn> = repo.addAnn(pid, body)) {
                is WxResult.Ok -> {
                    mutableState.update { s -> s.copy(anns = s.anns + r.data) }
                    then(r.data)
                }
                is WxResult.Err -> toast.value = r.msg
            }
        }

    /**
     * Swaps in the server's copy of the annotation with the same id; others keep their order.
     */
    fun updateAnn(a: WxAnn, body: Map<String, Any?>) = viewModelScope.launch {
        when (val r: WxResult<WxAnn> = repo.patchAnn(pid, a.id, body)) {
            is WxResult.Ok -> mutableState.update { s ->
                s.copy(anns = s.anns.map { x -> if (x.id == a.id) r.data else x })
            }
            is WxResult.Err -> toast.value = r.msg
        }
    }

    /**
     * Removes the annotation locally only once the server confirms it.
     */
    fun deleteAnn(a: WxAnn) = viewModelScope.launch {
        when (val r: WxResult<JsonObject> = repo.deleteAnn(pid, a.id)) {
            is WxResult.Ok -> mutableState.update { s -> s.copy(anns = s.anns.filterNot { x -> x.id == a.id }) }
            is WxResult.Err -> toast.value = r.msg
        }
    }

    // ---- AI 对话 ----

    fun loadChat() {
        // Only a successful load sets chatLoaded, so after a failure the next call tries again.
        if (mutableState.value.chatLoaded) return  // 已加载不重复
        viewModelScope.launch {
            when (val c: WxResult<Pair<List<WxMsg>, Int>> = repo.chat(pid)) {
                is WxResult.Ok -> {
                    val (list, left) = c.data
                    mutableState.update { s -> s.copy(msgs = list, chatLoaded = true, left = left) }
                }
                is WxResult.Err -> toast.value = c.msg
            }
        }
    }

    /** 选段后设置"提问时引用"上下文。 */
    fun setPending(p: WxPending) {
        mutableState.update { s -> s.copy(pending = p) }
    }

    /** 发起一次流式提问；[q0] 为空且无引用时不发。 */
    fun ask(q0: String, deep: Boolean) {
        val s0 = mutableState.value
        // Only one question can run at a time.
        if (s0.busy) return
        // Empty input with a quote becomes a default request to explain it; empty input without a
        // quote returns before anything changes.
        val q = q0.trim().ifEmpty { if (s0.pending.quote.isNotEmpty()) "请解释这段内容。" else return }
        val pend = s0.pending
        // Appends the question and an empty assistant placeholder, which setLast fills during
        // streaming, then clears the pending quote so it is used only once.
        mutableState.update { s ->
            s.copy(
                msgs = s.msgs + WxMsg(role = "user", content = q, quote = pend.quote.takeIf { it.isNotEmpty() }, page = pend.page) + WxMsg(role = "assistant", content = ""),
                busy = true, status = "正在阅读全文", pending = WxPending()
            )
        }
        askJob = viewModelScope.launch { askAi(q, deep, pend) }
    }

    /** 把最后一条消息的文本替换为 [t]（流式过程中累计全文）。 */
    internal fun setLast(t: String) {
        // Uses last(), so it needs at least one message; ask always adds the placeholder before
        // streaming begins.
        mutableState.update { s ->
            s.copy(msgs = s.msgs.dropLast(1) + s.msgs.last().copy(content = t))
        }
    }

    /** 重试：把这条回答前面的那次提问（连同引用）再问一遍。 */
    fun retry(m: WxMsg) {
        val msgs = mutableState.value.msgs
        // Finds the nearest user message before m. For [user A, assistant B], retry(B) takes index
        // 1, keeps [A] and asks A again. If m is not in the list, indexOf gives -1, which becomes
        // 0, so nothing is found and it returns.
        val q = msgs.take(msgs.indexOf(m).coerceAtLeast(0)).lastOrNull { it.role == "user" } ?: return
        // Restores the quote before ask runs, because ask reads and clears pending.
        setPending(WxPending(q.quote.orEmpty(), q.page))
        ask(q.content, q.deep == true)
    }

    /** 停止生成（取消流），已收到的部分保留。 */
    fun stop() {
        askJob?.cancel()
    }

    /** 清空对话：服务端 clear 成功后清空本地消息。 */
    fun clearChat() = viewModelScope.launch {
        // Local messages stay as they are if the server fails to clear them.
        when (val r = repo.clearChat(pid)) {
            is WxResult.Ok -> mutableState.update { s -> s.copy(msgs = emptyList()) }
            is WxResult.Err -> toast.value = r.msg
        }
    }

    // ---- 笔记 ----

    fun loadNotes(force: Boolean = false) {
        // A null list means never loaded; force reloads, for example after the AI writes a new
        // note.
        if (mutableState.value.notes != null && !force) return
        viewModelScope.launch {
            when (val n: WxResult<List<WxNote>> = repo.notes(pid)) {
                is WxResult.Ok -> mutableState.update { s -> s.copy(notes = n.data) }
                is WxResult.Err -> toast.value = n.msg
            }
        }
    }

    fun newNote(title: String, body: String = "", then: (WxNote) -> Unit = {}) = viewModelScope.launch {
        when (val n: WxResult<WxNote> = repo.addNote(pid, title, body)) {
            is WxResult.Ok -> {
                // Treats a never-loaded list as empty so the new note still shows.
                mutableState.update { s -> s.copy(notes = (s.notes ?: emptyList()) + n.data) }
                then(n.data)
            }
            is WxResult.Err -> toast.value = n.msg
        }
    }

    /** 保存笔记；[title] 或 [body] 为 null 表示不改该项。 */
    fun saveNote(n: WxNote, title: String?, body: String?) =
        viewModelScope.launch {
            // For title null and body "x" the patch is {"body": "x"}, and the local copy below
            // keeps the old title.
            val patch: Map<String, Any> = buildMap {
                if (title != null) put("title", title)
                if (body != null) put("body", body)
            }
            when (val r: WxResult<JsonObject> = repo.patchNote(pid, n.id, patch)) {
                is WxResult.Ok -> mutableState.update { s ->
                    s.copy(notes = s.notes?.map { x -> if (x.id == n.id) x.copy(title = title ?: x.title, body = body ?: x.body) else x })
                }
                is WxResult.Err -> toast.value = r.msg
            }
        }

    fun deleteNote(n: WxNote) = viewModelScope.launch {
        when (val r: WxResult<JsonObject> = repo.deleteNote(pid, n.id)) {
            is WxResult.Ok -> mutableState.update { s -> s.copy(notes = s.notes?.filterNot { x -> x.id == n.id }) }
            is WxResult.Err -> toast.value = r.msg
        }
    }

    /** 追加内容到笔记库：有'我'的笔记则追加最新一条，否则新建 [newTitle]。 */
    fun appendToNote(text: String, newTitle: String, then: (Int) -> Unit = {}) = viewModelScope.launch {
        // Loads the notes first if they were never fetched; if that fails, notes stays null and a
        // new note is created.
        if (mutableState.value.notes == null) {
            when (val n = repo.notes(pid)) {
                is WxResult.Ok -> mutableState.update { s -> s.copy(notes = n.data) }
                else -> {}
            }
        }
        // Notes with mine unset count as the user's own.
        val mine = mutableState.value.notes?.filter { it.mine != false }
        // Picks the note updated most recently; a timestamp that cannot be parsed counts as the
        // epoch, so that note is chosen last.
        val note = mine?.maxByOrNull { n ->
            runCatching { OffsetDateTime.parse(n.updated).toInstant() }.getOrDefault(Instant.EPOCH)
        }
        if (note == null) {
            newNote(newTitle, text) { n ->
                then(n.id)
                toast.value = "已写入新笔记「$newTitle」"
            }
            return@launch
        }
        // Trailing whitespace is cut so there is exactly one blank line between the old body "abc
        // " and the added text.
        val body = (note.body ?: "").trimEnd() + "\n\n" + text
        // `then` and the success toast run after the save finishes, only if it succeeded.
        saveNote(note, null, body).join()  // 等保存完成
        // saveNote changes the local body only on success, so a body that differs here means the
        // save failed.
        if (noteById(note.id)?.body != body) return@launch
        then(note.id)
        toast.value = "已写入笔记「${note.title}」"
    }

    // ---- 笔记页（WxReaderScreen 类）----

    /** 笔记页当前视图，null 为目录。 */
    var mode by mutableStateOf<ReaderMode?>(null)
    /** 等待确认的删除 / 恢复历史版本。 */
    var confirm by mutableStateOf<WxConfirm?>(null)

    /**
     * Returns to the note list.
     */
    fun toHome() { mode = null }

    /** 返回：在新建或详情里先回到目录（true）；已在目录时 false，由页面出栈。 */
    fun onBack(): Boolean = if (mode != null) { toHome(); true } else false

    /**
     * Looks only in the loaded list, so it returns null before loadNotes succeeds.
     */
    fun noteById(id: Int): WxNote? = mutableState.value.notes?.firstOrNull { it.id == id }

    /**
     * Does nothing if the id is not in the loaded list.
     */
    fun deleteNote(id: Int) { noteById(id)?.let { deleteNote(it) } }

    /** 用历史版本的标题和正文覆盖这篇笔记。 */
    fun restoreRevision(noteId: Int, rev: WxNoteRev) {
        // Sends both fields, so the whole note is replaced by the revision.
        noteById(noteId)?.let { saveNote(it, rev.note.title, rev.note.body) }
    }

    // ---- AI 笔记 ----

    fun generateNote(tpl: String, title: String) {
        // genNote being non-null works as a lock and also as the status text shown during
        // generation.
        if (mutableState.value.genNote != null) return  // 已有一个在生成
        mutableState.update { it.copy(genNote = "AI 正在生成「$title」") }
        viewModelScope.launch {
            var failMsg: String? = null
            try {
                // Progress events replace the status text; an error event is kept and reported
                // after the stream ends.
                repo.stream("papers/$pid/notes/generate/", mapOf("template" to tpl)).collect { ev: JsonObject ->
                    when (ev.get("type")?.asString) {
                        "progress" -> mutableState.update { s -> s.copy(genNote = ev.get("msg")?.asString) }
                        "error" -> failMsg = ev.get("msg")?.asString
                        else -> {}
                    }
                }
            } catch (e: Exception) {
                // Cancellation is not reported as a failure.
                if (e !is CancellationException) failMsg = e.message
            }
            // Clears the lock whatever the outcome, so a new generation can start.
            mutableState.update { s -> s.copy(genNote = null) }
            val fail: String? = failMsg
            if (fail != null) toast.value = fail
            else {
                toast.value = "已生成笔记「$title」"
                // Forces a reload because the generated note is created on the server, not added
                // locally.
                loadNotes(force = true)
            }
        }
    }
}
