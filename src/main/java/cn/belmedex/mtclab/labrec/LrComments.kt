/*
 * Shows the comment thread of one LabRec file in a modal bottom sheet. reloadComments fills a
 * MutableState list from LrRepository, and the reply, delete and send actions all work through
 * that same state. The list is keyed by file id and fetched again when the id changes. Reply
 * target, draft text and sending flag are plain remembered states, so they reset when the sheet
 * leaves composition. Top-level comments are listed with their replies grouped by parent. The send
 * button is disabled through the sending flag, which is passed to SendComment with the text, reply
 * target, list and scroll state.
 */
package cn.belmedex.mtclab.labrec

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Loads the discussion of file [f] into [items]; a failure is shown as a toast and keeps the old list. */
internal suspend fun reloadComments(repo: LrRepository, f: LrFile, ctx: Context, items: MutableState<List<LrComment>?>) {
    // Only Ok replaces the list; on Err the earlier value stays, so after a failed first load the
    // sheet keeps its loading item.
    when (val r = repo.comments(f.id)) {
        is LrResult.Ok -> items.value = r.data
        is LrResult.Err -> Toast.makeText(ctx, r.msg, Toast.LENGTH_SHORT).show()
    }
}

/** Reply action of comment [c]: makes it the target of the next send. */
internal fun openReply(c: LrComment, reply: MutableState<LrComment?>): () -> Unit = CommentReplyClick(c, reply)

/** Delete action of comment [c]: deletes it on the server, then reloads the discussion. */
internal fun submitComment(
    scope: CoroutineScope, repo: LrRepository, c: LrComment, f: LrFile, ctx: Context,
    items: MutableState<List<LrComment>?>,
): () -> Unit = DeleteCommentClick(scope, repo, c, f, ctx, items)

/** One comment (indented when [isReply]): author, time, text, and its reply / delete actions. */
@Composable
fun LrCommentItem(c: LrComment, isReply: Boolean, onReply: () -> Unit, onDelete: () -> Unit) {
    // Replies are indented by 36 dp, while top-level comments start flush.
    Column(modifier = Modifier.fillMaxWidth().padding(start = if (isReply) 36.dp else 0.dp, top = 6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(c.author?.name ?: "", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.width(8.dp))
            // A timestamp of the form yyyy-MM-ddTHH:mm:ss is shown as yyyy-MM-dd HH:mm: T becomes
            // a space and the text is cut to 16 characters.
            Text(c.created?.replace('T', ' ')?.take(16) ?: "", fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // Deleted comments still show their body, in the muted color.
        Text(
            c.body, fontSize = 14.sp,
            color = if (c.deleted == true) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
        )
        // Deleted comments get no actions at all.
        if (c.deleted != true) {
            Row {
                TextButton(onClick = onReply) { Text("回复", fontSize = 12.sp) }
                // Delete is offered when the server allows it or the comment is the user's own.
                if (c.can_delete == true || c.mine == true) {
                    TextButton(onClick = onDelete) { Text("删除", fontSize = 12.sp, color = MaterialTheme.colorScheme.error) }
                }
            }
        }
    }
}

/** The discussion of file [f] in a bottom sheet: comments with their replies, and the input row. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun LrCommentsSheet(repo: LrRepository, f: LrFile, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed by file id, so another file starts again from null, which shows the loading item.
    val items = remember(f.id) { mutableStateOf<List<LrComment>?>(null) }
    // The reply target and the draft are not keyed by file, so they carry over if f changes while
    // the sheet stays open.
    val reply = remember { mutableStateOf<LrComment?>(null) }
    val text = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    val ls = rememberLazyListState()
    LaunchedEffect(f.id) { reloadComments(repo, f, ctx, items) }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(modifier = Modifier.padding(horizontal = 16.dp).navigationBarsPadding()) {
            // The title uses the caption when it has non-blank text, else the file name.
            Text("讨论 · ${f.caption?.takeIf { it.isNotBlank() } ?: f.name}", fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            // Height is capped at 420 dp so the title and input row stay visible in the sheet.
            LazyColumn(state = ls, modifier = Modifier.fillMaxWidth().heightIn(max = 420.dp)) {
                val list = items.value
                when {
                    list == null -> item(content = commentsLoadingItem)
                    list.isEmpty() -> item(content = commentsEmptyItem)
                    else -> {
                        // Replies hang under the top-level comment they answer.
                        val top = list.filter { it.parent == null }
                        // kids maps each parent value to its replies, for the top-level items to
                        // look up.
                        val kids = list.filter { it.parent != null }.groupBy { it.parent }
                        items(
                            count = top.size,
                            key = ItemKeyMapping({ c: LrComment -> c.id }, top),
                            contentType = ItemContentTypeMapping(ItemDefaultContentType, top),
                        ) { i -> LrCommentsItemContent(top, scope, repo, f, ctx, kids, reply, items)(this, i) }
                    }
                }
            }
            // While a reply target is set, a bar names its author; 取消 clears the target.
            reply.value?.let { r ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("回复 ${r.author?.name ?: ""}", fontSize = 12.sp, color = LR_TEAL, modifier = Modifier.weight(1f))
                    TextButton(onClick = { reply.value = null }) { Text("取消", fontSize = 12.sp) }
                }
            }
            Row(modifier = Modifier.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = text.value, onValueChange = { text.value = it },
                    modifier = Modifier.weight(1f), maxLines = 4,
                )
                // Enabled only with non-blank text and no send running; the flag is set before the
                // coroutine starts, so the button is disabled from the next recomposition.
                IconButton(
                    enabled = text.value.isNotBlank() && !sending.value,
                    onClick = {
                        sending.value = true
                        scope.launch { SendComment(repo, f, ctx, text, reply, items, ls, sending)(this) }
                    },
                ) { Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "发送") }
            }
        }
    }
}
