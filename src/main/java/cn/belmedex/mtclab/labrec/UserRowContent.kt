/*
 * Draws one lazy-list row for the item at the given index, treated as an LrUser: a checkbox
 * showing whether its id is in sel, then the user's name. The whole row is also clickable through
 * LrShareToggle.
 */
package cn.belmedex.mtclab.labrec

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class UserRowContent(
  private val items: List<Any?>,
  private val sel: SnapshotStateList<Int>,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, it: Int) {
    // The cast throws for an item that is not an LrUser.
    val u = items[it] as LrUser
    Row(
      Modifier
        .fillMaxWidth()
        .clickable(
          onClick =
            remember(u) {
              LrShareToggle(
                sel = sel,
                u = u,
              )
            }
        )
        .padding(vertical = 4.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Checkbox(
        checked = sel.contains(u.id),
        onCheckedChange = remember(u) {
          UserCheckedChange(
            sel = sel,
            user = u,
          )
        },
      )
      Text(u.name ?: "")
    }
  }
}
