/*
 * Flips whether a user's id is in the selection list, removing it if present and adding it
 * otherwise.
 */
package cn.belmedex.mtclab.labrec

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class LrShareToggle(
    private val sel: SnapshotStateList<Int>,
    private val u: LrUser,
) : () -> Unit {
    override fun invoke() {
        if (sel.contains(u.id)) sel.remove(u.id) else sel.add(u.id)
    }
}
