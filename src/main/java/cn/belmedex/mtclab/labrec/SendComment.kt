/*
 * Posts the trimmed draft text as a comment on file f, as a reply when reply holds a comment. On
 * an error result it shows the message in a toast and keeps text and reply for another try.
 * Otherwise it clears both, reloads items and scrolls down. Either way, sending ends false.
 */
package cn.belmedex.mtclab.labrec

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class SendComment(
    private val repo: LrRepository,
    private val f: LrFile,
    private val ctx: Context,
    private val text: MutableState<String>,
    private val reply: MutableState<LrComment?>,
    private val items: MutableState<List<LrComment>?>,
    private val ls: LazyListState,
    private val sending: MutableState<Boolean>
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val result = repo.addComment(
            f.id,
            text.value
                .trim(),
            reply.value?.id
        )
        if (result is LrResult.Err) {
            Toast.makeText(ctx, result.msg, 0)
                .show()
            sending.value = false
            return
        }
        text.value = ""
        reply.value = null
        reloadComments(repo, f, ctx, items)
        // Scroll to the newest comment; a failed scroll is ignored
        runCatching {
            val list: List<LrComment>? = items.value
            // Targets the last index: 5 comments scroll to index 4, and a null list gives index 0.
            ls.animateScrollToItem((list?.size ?: 1) - 1)
        }
        sending.value = false
    }
}
