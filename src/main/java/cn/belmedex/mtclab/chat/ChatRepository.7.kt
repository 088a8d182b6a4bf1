package cn.belmedex.mtclab.chat

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import java.util.concurrent.ConcurrentHashMap

@Singleton
class ChatRepository @Inject constructor(@ApplicationContext ctx: Context) {

    private val api = Http.create<ChatApi>(ctx, "$API_ORIGIN/Chat/")

    private val _messages = MutableStateFlow<Map<Int, List<ChatMsg>>>(emptyMap())

    /** 临时消息 id -> 重试 lambda */
    private val retries = ConcurrentHashMap<Int, suspend () -> String>()

    /** 撤回消息。成功时用 server 返回的消息替换本地气泡，返回提示文案；失败返回错误信息。 */
    suspend fun recall(m: ChatMsg): Result<String> {
        // Network errors and empty bodies both give null here, reported as the generic recall
        // failure.
        val r = runCatching { api.recall(mapOf("id" to m.id)).body() }.getOrNull()
        val newMsg = r?.message
        if (r?.ok == true && newMsg != null) {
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
            replaceLocal(m.conv, m.id, null)
        }
        // Negative ids are temporary bubbles handled above; an id of 0 matches neither filter and
        // is skipped.
        val real = ms.filter { it.id > 0 }
        if (real.isEmpty()) return
        // A failed hide request is ignored, so messages still disappear locally.
        runCatching { api.hide(mapOf("ids" to real.map { it.id })) }
        val affectedConvs = real.map { it.conv }.distinct()
        val ids = real.map { it.id }.toSet()
        _messages.update { old ->
            val newMap = affectedConvs.associateWith { conv ->
                (old[conv] ?: emptyList()).filter { it.id !in ids }
            }
            // Only the affected conversations are replaced; other entries keep their lists.
            old + newMap
        }
    }

    suspend fun loadRecord(mid: Int): RecordResp = try {
        api.record(mid).body() ?: RecordResp(error = "加载失败")
    } catch (_: Exception) { RecordResp(error = "网络错误") }

    /** 返回 Triple<新收藏数, 已收藏过数, 其他(失败)数> */
    suspend fun addFavorites(ms: List<ChatMsg>): Triple<Int, Int, Int> {
        var added = 0; var dup = 0; var denied = 0
        // Counts depend on the exact texts returned by addFavorite, so changing those strings
        // breaks the tally; network and server errors both land in denied.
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
            // The dup check must come before plain ok, or repeats would be counted as newly added.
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
}
