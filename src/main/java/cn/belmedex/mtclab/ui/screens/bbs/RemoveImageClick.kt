/*
 * Click handler that removes one image string from a snapshot list; only the first equal entry
 * goes, and nothing changes if none match.
 */
package cn.belmedex.mtclab.ui.screens.bbs

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class RemoveImageClick(
    private val images: SnapshotStateList<String>,
    private val u: String,
) : Function0<Unit> {
    override fun invoke() { images.remove(u) }
}
