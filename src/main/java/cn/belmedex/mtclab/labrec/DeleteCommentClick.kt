/*
 * Click handler that deletes comment c in a coroutine launched on scope, then refreshes the shared
 * comment list for file f.
 */
package cn.belmedex.mtclab.labrec

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteCommentClick(
    private val scope: CoroutineScope,
    private val repo: LrRepository,
    private val c: LrComment,
    private val f: LrFile,
    private val ctx: Context,
    private val items: MutableState<List<LrComment>?>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            repo.deleteComment(
                c.id
            )
            // The reload runs only after deleteComment returns, so the refreshed items reflect the
            // deletion.
            reloadComments(repo, f, ctx, items)
        }
    }
}
