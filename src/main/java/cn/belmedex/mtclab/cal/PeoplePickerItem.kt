/*
 * Renders one row of a people picker with an avatar, the name and a checkbox, all bound to the
 * shared set of selected ids in sel. Clicking the row toggles the person's id, so with sel {3} and
 * p.id 3 the set becomes empty. The checkbox instead adds or removes the id to match its new
 * checked value.
 */
package cn.belmedex.mtclab.cal

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.PeoplePickerItem(
    items: List<CalPerson>,
    i: Int,
    sel: MutableState<Set<Int>>,
    vm: CalViewModel,
) {
    val p = items[i]
    Row(
        modifier = Modifier
            .fillMaxWidth()
            // 点击整行切换该人员的选中状态
            .clickable(onClick = remember(p) {
                { sel.value = if (sel.value.contains(p.id)) sel.value - p.id else sel.value + p.id }
            })
            .padding(horizontal = 20.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PersonAvatar(vm, p, 36.dp)
        Spacer(Modifier.width(14.dp))
        // The weight lets the name fill the free width, which pushes the checkbox to the end of
        // the row.
        Text(p.name, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        // The handlers are remembered per person and read sel.value only when clicked, so they act
        // on the current set.
        Checkbox(
            checked = sel.value.contains(p.id),
            onCheckedChange = remember(p) {
                { checked: Boolean -> sel.value = if (checked) sel.value + p.id else sel.value - p.id }
            },
        )
    }
}
