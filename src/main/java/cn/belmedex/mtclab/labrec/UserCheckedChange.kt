/*
 * Checkbox callback that adds the user's id to the shared selection list when checked and removes
 * it otherwise.
 */
package cn.belmedex.mtclab.labrec

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class UserCheckedChange(
  private val sel: SnapshotStateList<Int>,
  private val user: LrUser,
) : (Boolean) -> Unit {
  override fun invoke(checked: Boolean) {
    if (checked) {
      sel.add(user.id)
    } else {
      sel.remove(user.id)
    }
  }
}
