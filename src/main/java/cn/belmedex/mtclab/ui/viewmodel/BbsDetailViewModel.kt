/*
 * Backs the detail screen of one forum post: it loads the post and its replies, appends more
 * pages, changes the reply order, and runs the post and reply actions. All screen data sits in one
 * MutableStateFlow, and every change is a copy made inside update. Each network action goes
 * through repo.call and branches on BbsResult.Ok or Err. Local state changes only after the server
 * answers, then repo.touch is called, and messages go to toast. The init block starts meta loading
 * and the first load() side by side.
 */
package cn.belmedex.mtclab.ui.viewmodel

import android.net.Uri
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.belmedex.mtclab.bbs.BPost
import cn.belmedex.mtclab.bbs.BReply
import cn.belmedex.mtclab.bbs.BUpload
import cn.belmedex.mtclab.bbs.BUser
import cn.belmedex.mtclab.bbs.BbsRepository
import cn.belmedex.mtclab.bbs.BbsResult
import cn.belmedex.mtclab.chat.ChatRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import javax.inject.Inject

/**
 * 帖子详情：加载、分页追加、跳到首个未读。
 */
@HiltViewModel
class BbsDetailViewModel @Inject constructor(
    val repo: BbsRepository,
    private val chatRepo: ChatRepository,
    handle: SavedStateHandle,
) : ViewModel() {
    /**
     * Taken from the "id" entry of the saved state; if that entry is absent the id is 0.
     */
    val postId: Int = handle.get<Int>("id") ?: 0

    /**
     * Only this class and its module should write here; the UI collects the read-only state view
     * below.
     */
    internal val _s = MutableStateFlow(BbsDetailState())
    val state: StateFlow<BbsDetailState> = _s
    /**
     * Each assignment replaces the previous message. This class never resets it to null.
     */
    val toast = MutableStateFlow<String?>(null)

    init {
        // Runs in its own coroutine alongside load(). Because it copies only meta, whichever of
        // the two finishes last does not wipe the other's fields.
        viewModelScope.launch { _s.update { it.copy(meta = repo.loadMeta()) } }
        load()
    }

    // ─── 详情 ───

    fun load() {
        // The spinner shows only before any post exists, so a reload keeps the current content on
        // screen; any old error is cleared.
        _s.update { it.copy(loading = it.post == null, error = null) }
        viewModelScope.launch {
            when (val r = repo.call { loadRequest(this@BbsDetailViewModel) }) {
                is BbsResult.Ok -> {
                    val d = r.data
                    // scrollTo is only taken on the first successful load. Later reloads set it
                    // to 0 so the list does not jump again.
                    _s.update {
                        // The replies are replaced, not appended, and null replies become an empty
                        // list.
                        it.copy(
                            post = d.post, replies = d.replies ?: emptyList(), page = d.page, hasNext = d.has_next,
                            loading = false,
                            scrollTo = if (it.post == null) d.post?.first_unread ?: 0 else 0,
                        )
                    }
                }
                is BbsResult.Err -> _s.update { it.copy(loading = false, error = r.msg) }
            }
        }
    }

    /** 下一页（追加） */
    fun loadMore() {
        // This snapshot is sent with the request and later compared against the live order.
        val s = _s.value
        // Stops a second append while one is running, and stops any fetch past the last page.
        if (s.loadingMore || !s.hasNext) return
        _s.update { it.copy(loadingMore = true) }
        viewModelScope.launch {
            when (val r = repo.call { loadMoreRequest(this@BbsDetailViewModel, s) }) {
                is BbsResult.Ok -> {
                    val d = r.data
                    // Duplicates by id are dropped and the first copy is kept: replies 1,2,3 plus
                    // page 3,4 give 1,2,3,4.
                    _s.update {
                        // If setOrder ran while this request was in flight, the page belongs to
                        // the old order, so it is discarded and only the flag is cleared.
                        if (it.order != s.order) it.copy(loadingMore = false) else
                        it.copy(
                            replies = (it.replies + (d.replies ?: emptyList())).distinctBy { rp -> rp.id },
                            page = d.page, hasNext = d.has_next, loadingMore = false,
                        )
                    }
                }
                is BbsResult.Err -> {
                    // page and hasNext are unchanged, so the next loadMore repeats the same
                    // request.
                    _s.update { it.copy(loadingMore = false) }; toast.value = r.msg
                }
            }
        }
    }

    /**
     * The new order is written before load(), so an append still in flight sees the change at the
     * order check and is dropped.
     */
    fun setOrder(o: String) {
        if (o == _s.value.order) return
        _s.update { it.copy(order = o) }
        load()
    }

    /**
     * 0 means there is no pending scroll target, the same value load writes on reloads.
     */
    fun consumeScroll() = _s.update { it.copy(scrollTo = 0) }

    // ─── 点赞：无乐观更新，等服务端返回再改 ───

    fun react(emoji: String, reply: Int = 0) {
        // A positive reply id targets that reply, and anything else targets the post: react("x",
        // 12) sends reply=12, react("x") sends post=postId.
        val body: Map<String, Any> =
            if (reply > 0) mapOf("reply" to reply, "emoji" to emoji) else mapOf("post" to postId, "emoji" to emoji)
        viewModelScope.launch {
            when (val res = repo.call { reactRequest(body) }) {
                is BbsResult.Ok -> {
                    val r = res.data
                    // The server's reactions, mine and n replace the local values, and n is stored
                    // as likes.
                    _s.update { s ->
                        if (reply > 0) s.copy(replies = s.replies.map { rp ->
                            if (rp.id == reply) rp.copy(reactions = r.reactions, mine = r.mine, likes = r.n) else rp
                        })
                        else s.copy(post = s.post?.copy(reactions = r.reactions, mine = r.mine, likes = r.n))
                    }
                    repo.touch(postId)
                }
                is BbsResult.Err -> toast.value = res.msg
            }
        }
    }

    // ─── 收藏/订阅/关注 ───

    fun toggle(what: String) {
        // Nothing happens before the post has loaded. Following acts on the author's id and
        // returns early if there is no author.
        val m = _s.value.post ?: return
        val id = if (what == "follow") (m.author?.id ?: return) else postId
        viewModelScope.launch {
            when (val res = repo.call { toggleAction(this, what, id) }) {
                is BbsResult.Ok -> {
                    val r = res.data
                    // Only an explicit true counts as on, so a null is treated as off.
                    val on = r.on == true
                    // Only fav also takes a count (n_fav from r.n). Any what other than "fav" or
                    // "sub" is handled as follow.
                    _s.update { s ->
                        s.copy(post = s.post?.let { p ->
                            when (what) {
                                "fav" -> p.copy(is_fav = on, n_fav = r.n)
                                "sub" -> p.copy(is_sub = on)
                                else -> p.copy(is_following = on)
                            }
                        })
                    }
                    toast.value = when (what) {
                        "fav" -> if (on) "已收藏" else "已取消收藏"
                        "sub" -> if (on) "已订阅：有新回复会通知你" else "已取消订阅"
                        else -> if (on) "已关注，TA 发新帖时会通知你" else "已取消关注"
                    }
                    repo.touch(postId)
                }
                is BbsResult.Err -> toast.value = res.msg
            }
        }
    }

    // ─── 回复：成功后按时间顺序重新拉取回复，定位到新回复 ───

    fun sendReply(html: String, onDone: (Boolean) -> Unit) {
        // sending is cleared on both the failure path and the success path.
        _s.update { it.copy(sending = true) }
        viewModelScope.launch {
            val rid = when (val r = repo.call { replyHtml(this@BbsDetailViewModel, this, html) }) {
                is BbsResult.Ok -> r.data.id
                is BbsResult.Err -> {
                    _s.update { it.copy(sending = false) }; toast.value = r.msg; onDone(false)
                    return@launch
                }
            }
            // Pages are read from 1. The loop stops at the first failed page, when has_next is
            // false, or after page 19.
            var page = 1
            val all = mutableListOf<BReply>()
            var op: BPost? = null
            // 逐页拉取，最多到第 19 页
            do {
                // A failed page turns into null through getOrNull and ends the loop.
                val d = repo.call { fetchDetail(this@BbsDetailViewModel, this, page) }.getOrNull() ?: break
                // Only page 1 supplies the post itself.
                if (page == 1) op = d.post
                all += d.replies ?: emptyList()
                val more = d.has_next
                page++
            } while (more && page < 20)
            // hasNext is forced to false, so loadMore never fetches past the pages read here.
            // scrollTo is set to the new reply's id so the list scrolls to it. If page 1
            // failed, the old post, replies, page, hasNext and order are kept.
            val ok = page > 1
            // If pages 1 to 3 succeed and page 3 has no next page, page ends at 4, ok is true and
            // the stored page is 3.
            _s.update {
                it.copy(
                    post = op ?: it.post, replies = if (ok) all.distinctBy { rp -> rp.id } else it.replies,
                    page = if (ok) page - 1 else it.page, hasNext = if (ok) false else it.hasNext,
                    order = if (ok) "time" else it.order, sending = false, scrollTo = rid,
                )
            }
            repo.touch(postId)
            // Reports success even when the reload failed, because the reply was already created.
            onDone(true)
        }
    }

    fun editReply(rid: Int, html: String, onDone: (Boolean) -> Unit) {
        viewModelScope.launch {
            when (val r = repo.call { editReplyRequest(rid, html) }) {
                is BbsResult.Ok -> {
                    // load() keeps scrollTo at 0 here because a post already exists.
                    toast.value = "回复已修改"; load(); onDone(true)
                }
                is BbsResult.Err -> {
                    toast.value = r.msg; onDone(false)
                }
            }
        }
    }

    fun accept(rid: Int) {
        viewModelScope.launch {
            when (val res = repo.call { acceptPost(rid) }) {
                is BbsResult.Ok -> {
                    // The server returns the new state, so the same call both accepts and
                    // unaccepts.
                    val on = res.data.on == true
                    toast.value = if (on) "已采纳为最佳答案" else "已取消采纳"
                    load()
                    repo.touch(postId)
                }
                is BbsResult.Err -> toast.value = res.msg
            }
        }
    }

    // ─── 帖管控 ───

    fun flag(what: String) {
        viewModelScope.launch {
            when (val res = repo.call { flagRequest(this@BbsDetailViewModel, what) }) {
                is BbsResult.Ok -> {
                    val r = res.data
                    // A null field in the response keeps the current value of that flag.
                    _s.update { s ->
                        s.copy(post = s.post?.let { p ->
                            p.copy(
                                solved = r.solved ?: p.solved,
                                pinned = r.pinned ?: p.pinned,
                                featured = r.featured ?: p.featured
                            )
                        })
                    }
                    // Any what other than "solve" or "pin" is reported as the featured flag.
                    toast.value = when (what) {
                        "solve" -> if (r.solved == true) "已标记为已解决" else "已取消「已解决」"
                        "pin" -> if (r.pinned == true) "已置顶" else "已取消置顶"
                        else -> if (r.featured == true) "已设为精华" else "已取消精华"
                    }
                    repo.touch(postId)
                }
                is BbsResult.Err -> toast.value = res.msg
            }
        }
    }

    fun deletePost(note: String) {
        viewModelScope.launch {
            when (val r = repo.call { deletePostRequest(this@BbsDetailViewModel, note) }) {
                is BbsResult.Ok -> {
                    toast.value = "帖子已删除"
                    // touch gets -1 here instead of postId.
                    _s.update { it.copy(deleted = true) }
                    repo.touch(-1)
                }
                is BbsResult.Err -> toast.value = r.msg
            }
        }
    }

    fun deleteReply(rid: Int, note: String) {
        viewModelScope.launch {
            when (val res = repo.call { deleteReplyRequest(rid, note) }) {
                is BbsResult.Ok -> {
                    toast.value = "回复已删除"
                    // The reply leaves the list at once, and the load() that follows then replaces
                    // the list with the server's copy.
                    _s.update { it.copy(replies = it.replies.filter { r -> r.id != rid }) }
                    load()
                    repo.touch(postId)
                }
                is BbsResult.Err -> toast.value = res.msg
            }
        }
    }

    // ─── 举报 ───

    fun report(reason: String, detail: String, reply: Int = 0) {
        // Uses the same rule as react: a positive reply id targets that reply, otherwise the post.
        val body: Map<String, Any> = if (reply > 0) mapOf("reply" to reply, "reason" to reason, "detail" to detail)
        else mapOf("post" to postId, "reason" to reason, "detail" to detail)
        viewModelScope.launch {
            when (val r = repo.call { reportRequest(body) }) {
                is BbsResult.Ok -> toast.value = "已提交举报，管理员会尽快处理"
                is BbsResult.Err -> toast.value = r.msg
            }
        }
    }

    suspend fun upload(uri: Uri): BbsResult<BUpload> = repo.upload(uri, "image")

    /** 联想用户，取 users；失败返回空列表 */
    suspend fun searchUsers(q: String): List<BUser> {
        // A failed search returns an empty list rather than an error.
        val r = repo.call { searchUsers(this, q) }
        return r.getOrNull()?.users ?: emptyList()
    }

    /** 「私信 TA」：打开私聊，失败返回 null */
    suspend fun openDirect(userId: Int): Int? = runCatching { chatRepo.openDirect(userId) }.getOrNull()
}
