/*
 * Backs the forum post compose screen: one state flow holds the whole form, and side flows carry
 * one-off toast messages and the starting body text. When the saved-state "id" is positive, init
 * loads that post's source to fill the form. Otherwise the body starts empty. Every change goes
 * through _s.update, so results arriving from coroutines merge into the latest state. submit,
 * preview and aiSuggest take the body text as an argument rather than reading it from state.
 */
package cn.belmedex.mtclab.ui.viewmodel

import android.net.Uri
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.belmedex.mtclab.bbs.BBlock
import cn.belmedex.mtclab.bbs.BSpan
import cn.belmedex.mtclab.bbs.BTag
import cn.belmedex.mtclab.bbs.BbsRepository
import cn.belmedex.mtclab.bbs.BbsResult
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// ═══ BBS 写作ViewModel ═══
@HiltViewModel
class BbsComposeViewModel @Inject constructor(
    val repo: BbsRepository,
    handle: SavedStateHandle,
) : ViewModel() {
    /**
     * Only "help" is kept; any other or missing kind becomes "share".
     */
    private val _s = MutableStateFlow(
        BbsComposeState(kind = handle.get<String>("kind")?.let { if (it == "help") "help" else "share" } ?: "share")
    )
    val state: StateFlow<BbsComposeState> = _s
    /**
     * A StateFlow, so setting the same message twice in a row does not emit again.
     */
    val toast = MutableStateFlow<String?>(null)
    /** 初始正文（编辑时由服务端源码 fmt=md 回填；null=进行中） */
    val initialContent = MutableStateFlow<String?>(null)
    val meta = repo.meta

    init {
        viewModelScope.launch { repo.loadMeta() }
        // An absent or zero id means a new post, and initialContent is set to "" straight away at
        // the end of init.
        val editId = handle.get<Int>("id") ?: 0
        if (editId > 0) {
            // loading is raised before the request starts, so the screen is already loading when
            // the coroutine runs.
            _s.update { it.copy(editingId = editId, loading = true) }
            viewModelScope.launch {
                when (val r = repo.call { source(editId) }) {
                    is BbsResult.Ok -> {
                        val src = r.data
                        // Only markdown source is edited here; other formats set needWeb and leave
                        // initialContent null, as does an error.
                        if (src.fmt != "md") {
                            // 非 md 格式：退回 web 版编辑
                            _s.update { it.copy(loading = false, needWeb = "/bbs/p/$editId/edit/") }
                        } else {
                            _s.update {
                                // A null status counts as "draft", and a null title or null tags
                                // become empty.
                                it.copy(loading = false, status = src.status ?: "draft",
                                    kind = src.kind, title = src.title ?: "",
                                    catId = src.category, tags = src.tags ?: emptyList(),
                                    aiAnswer = src.ai_answer)
                            }
                            // The body is published after the fields, so the form is filled by the
                            // time the editor gets its text.
                            initialContent.value = src.content ?: ""
                        }
                    }
                    is BbsResult.Err -> _s.update { it.copy(loading = false, error = r.msg) }
                }
            }
        } else initialContent.value = ""
    }

    /**
     * Holds the pending similar-title lookup so each new title can cancel the previous one.
     */
    private var similarJob: Job? = null

    fun setKind(k: String) = _s.update { it.copy(kind = k) }
    fun setCat(id: Int) = _s.update { it.copy(catId = id) }
    fun setAiAnswer(on: Boolean) = _s.update { it.copy(aiAnswer = on) }
    fun setSummary(t: String) = _s.update { it.copy(summary = t) }
    fun addTag(t: String) {
        // Example: "  #Kotlin " becomes "Kotlin"; anything longer than 20 characters is cut.
        val v = t.trim().trimStart('#').take(20)
        if (v.isEmpty()) return
        // A case-insensitive duplicate, or a list already holding five tags, leaves the state
        // unchanged without a message.
        _s.update { if (it.tags.any { x -> x.equals(v, true) } || it.tags.size >= 5) it else it.copy(tags = it.tags + v) }
    }
    /**
     * Removal matches exactly, including case.
     */
    fun removeTag(t: String) = _s.update { it.copy(tags = it.tags - t) }
    /** 标题变 → 去重（停 0.7s 后查） */
    fun setTitle(t: String) {
        _s.update { it.copy(title = t) }
        similarJob?.cancel()
        // A trimmed title under 4 characters, or a post already published, clears suggestions and
        // skips the lookup.
        if (t.trim().length < 4 || _s.value.status == "published") { _s.update { it.copy(similar = emptyList()) }; return }
        similarJob = viewModelScope.launch {
            // Debounce: a later setTitle cancels this job during the delay, so only the last title
            // is queried.
            delay(700)
            val res = repo.call { similar(t.trim(), _s.value.editingId) }
            // A failed lookup shows no suggestions; at most four are kept.
            _s.update { it.copy(similar = (res.getOrNull()?.posts ?: emptyList()).take(4)) }
        }
    }

    /** 标签联想 */
    suspend fun tagSuggest(q: String): List<BTag> =
        repo.call { tags(q) }.getOrNull()?.tags ?: emptyList()

    /** 上传 → 返回插入正文的附加片段 null=失败 */
    suspend fun upload(uri: Uri, name: String, accept: String): String? {
        // uploading holds the file name while the upload runs and is cleared whether it succeeds
        // or fails.
        _s.update { it.copy(uploading = name) }
        val r = repo.upload(uri, accept)
        _s.update { it.copy(uploading = null) }
        val d = when (r) {
            is BbsResult.Ok -> r.data
            is BbsResult.Err -> { toast.value = r.msg; return null }
        }
        // Brackets are swapped so the name cannot end the link text early, e.g. "a[1].png" gives
        // "a(1).png" and image alt text "a(1)".
        val safe = (d.name ?: "文件").replace("[", "(").replace("]", ")")
        return when (d.kind) {
            "image" -> "![${safe.substringBeforeLast('.')}](${d.url})"
            "video" -> "<video controls src=\"${d.url}\"></video>"
            "audio" -> "<audio controls src=\"${d.url}\"></audio>"
            else -> "<p><a class=\"mtc-attach\" href=\"${d.url}\">${safe.replace("<", "&lt;")} <small>${humanSize(d.size)}</small></a></p>"
        }
    }

    /** 预览当前正文；结果填入 blocks */
    fun preview(content: String) {
        // The flag is reset in the same update that stores the result.
        _s.update { it.copy(previewLoading = true) }
        viewModelScope.launch {
            val r = repo.call { preview("md", content) }
            // On failure the preview shows a single paragraph holding the error text, or a
            // fallback message.
            _s.update { it.copy(previewLoading = false, preview = r.getOrNull()?.blocks ?: listOf(
                BBlock(t = "p", s = listOf(BSpan(x = r.errorOrNull() ?: "预览失败"))))) }
        }
    }
    fun closePreview() = _s.update { it.copy(preview = null) }

    /** AI 推荐分类+标签：有推荐分类则替换，标签合并去重后取前 5 个。 */
    fun aiSuggest(content: String) {
        // The title is taken when the call is made; later edits are not sent.
        val before = _s.value
        _s.update { it.copy(aiBusy = true) }
        viewModelScope.launch {
            when (val r = repo.call { aiSuggest(mapOf("title" to before.title, "content" to content)) }) {
                is BbsResult.Ok -> {
                    val d = r.data
                    _s.update {
                        it.copy(
                            catId = if (d.category > 0) d.category else it.catId,  // 空 tags/0 绝不覆盖用户已填的
                            tags = (it.tags + (d.tags ?: emptyList())).distinctBy { tg -> tg.lowercase() }.take(5),
                            aiBusy = false)
                    }
                    // Joins whichever of category name and tags came back; if neither did, only
                    // the prefix is shown.
                    toast.value = "AI 推荐：" + listOf(d.category_name?.takeIf { it.isNotBlank() }, d.tags?.takeIf { it.isNotEmpty() }?.joinToString("、")).filterNotNull().joinToString(" · ")
                }
                is BbsResult.Err -> { _s.update { it.copy(aiBusy = false) }; toast.value = r.msg }
            }
        }
    }

    /** 提交：publish=发表（校验必填）；draft=存草稿（只防全空）。onSaved = 草稿保存成功后回调。 */
    fun submit(content: String, draft: Boolean, onSaved: (() -> Unit)? = null) {
        val st = _s.value
        // Blocks a second submit while one is still in flight.
        if (st.saving) return
        if (!draft) {                                        // 发表才卡必填
            val v = when {
                st.title.isBlank() -> "请填写标题"
                st.catId == 0 -> "请选择分类"
                content.isBlank() -> "正文不能为空"
                else -> null
            }
            if (v != null) { toast.value = v; return }
        } else if (st.title.isBlank() && content.isBlank()) {
            toast.value = "标题和正文都是空的，没什么可保存的"; return       // 草稿只防全空，其它随便
        }
        val form = buildMap {
            put("title", st.title.trim()); put("fmt", "md"); put("kind", st.kind)
            // No category is sent as an empty string, which only drafts can reach.
            put("category", if (st.catId > 0) st.catId.toString() else "")
            put("tags", st.tags.joinToString(","))
            put("content", content)
            // The optional summary goes as the list excerpt.
            if (st.summary.isNotBlank()) put("excerpt", st.summary.trim())
            put("action", if (draft) "draft" else "publish")
            // ai_answer is sent only for help posts.
            if (st.kind == "help") put("ai_answer", if (st.aiAnswer) "1" else "0")
        }
        _s.update { it.copy(saving = true) }
        viewModelScope.launch {
            // A positive editingId edits the existing post; otherwise a new one is created.
            val res = if (st.editingId > 0) repo.call { edit(st.editingId, form) }
                      else repo.call { create(form) }
            when (res) {
                is BbsResult.Ok -> {
                    repo.touch(-1)
                    if (draft) {
                        // Keeping the returned id makes the next save edit this draft instead of
                        // creating another; a non-positive pid keeps the current id.
                        val pid = if (res.data.pid > 0) res.data.pid else st.editingId
                        _s.update { it.copy(saving = false, status = "draft", editingId = pid) }
                        toast.value = "已存入草稿箱"
                        onSaved?.invoke()
                    } else {
                        // 从返回 URL 里解出帖子 id
                        val pid = Regex("/bbs/p/(\\d+)/").find(res.data.url ?: "")?.groupValues?.get(1)?.toIntOrNull() ?: st.editingId
                        _s.update { it.copy(saving = false, done = pid) }
                    }
                }
                is BbsResult.Err -> { _s.update { it.copy(saving = false) }; toast.value = res.msg }
            }
        }
    }

    /** 存草稿（标题和正文不能全空）。 */
    fun saveDraft(content: String) = submit(content, draft = true)

    /** 发布 / 保存已发帖（校验必填）。 */
    fun publish(content: String) = submit(content, draft = false)

    /**
     * Examples: 1572864 gives "1.5 MB", 1048575 gives "1023 KB", and 500 gives "1 KB" because of
     * the floor of 1.
     */
    private fun humanSize(n: Long): String =
        if (n >= 1 shl 20) "%.1f MB".format(n / (1 shl 20).toFloat())
        else "${maxOf(1L, n / 1024)} KB"
}
