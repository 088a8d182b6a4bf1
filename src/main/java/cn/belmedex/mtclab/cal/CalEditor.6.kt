package cn.belmedex.mtclab.cal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun PeoplePicker(
    people: List<CalPerson>,
    model: CalViewModel,
    existing: Set<Int>,
    filter: ((CalPerson) -> Boolean)?,
    onDismiss: () -> Unit,
    onConfirm: (Set<Int>) -> Unit
) {
    // Seeded from existing only on first composition; later changes to existing do not reset a
    // selection already in progress.
    val mutableSelected: MutableState<Set<Int>> = remember { mutableStateOf(existing) }

    val query: MutableState<String> = remember { mutableStateOf("") }
    // Recomputed on every recomposition. A null filter lets everyone through, and a blank query
    // matches everyone; otherwise the query is checked against the display name and each email,
    // both case-insensitively and by pinyinMatch.
    val filtered = people.filter { person ->
        (filter?.invoke(person) != false) && (
        queryText(query).isBlank() ||
                person.displayName.contains(queryText(query), true) ||
                pinyinMatch(queryText(query), person.displayName) ||
                (person.emails.any { it.value.contains(queryText(query), true) }) ||
                (person.emails.any { pinyinMatch(queryText(query), it.value) })
    ) }

    // Outside taps are ignored so a stray tap cannot throw away the selection.
    FullScreenDialog(dismissOnOutsideClick = false, currentPageKey = "calPeople", onBack = onDismiss) {
        Column(modifier = Modifier.padding(top = 18.dp)) {
            Row(
                modifier = Modifier.padding(horizontal = 20.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("选择参与者", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                TextButton(
                    // Selects everyone while someone is still unselected, otherwise clears them all
                    onClick = remember(people) {
                        {
                            // Acts on all of people, not the search-filtered list. Clearing
                            // removes only those ids, so selected ids outside people stay
                            // selected.
                            setSelectedIds(
                                mutableSelected,
                                if (people.any { it.id !in selectedIds(mutableSelected) })
                                    selectedIds(mutableSelected) + people.map { it.id }
                                else
                                    selectedIds(mutableSelected) - people.map { it.id }.toSet()
                            )
                        }
                    },
                ) {
                    // On an empty list, any() is false and would show the clear label, so 全选 is
                    // forced there instead.
                    Text(
                        if (people.isNotEmpty())
                            (if (people.any { it.id !in selectedIds(mutableSelected) }) "全选" else "取消全选")
                        else "全选"
                    )
                }
            }
            OutlinedTextField(
                value = queryText(query),
                onValueChange = remember { { text: String -> setQueryText(query, text) } },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                placeholder = { Text("搜索") },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                singleLine = true,
                shape = RoundedCornerShape(50)
            )
            // The content lambda is rebuilt only when people, model or filtered change, so typing
            // that leaves the filtered contents unchanged reuses it.
            LazyColumn(modifier = Modifier.weight(1f), content = remember<LazyListScope.() -> Unit>(people, model, filtered) { {
                lazyListContent(people, filtered, mutableSelected, model, this)
            } })
            Row(modifier = Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                TextButton(onClick = onDismiss) {
                    Text("取消")
                }
                Spacer(Modifier.width(8.dp))
                Button(onClick = remember(onConfirm) { { confirmSelection(onConfirm, mutableSelected) } }) {
                    // The count is appended only when at least one id is selected.
                    Text(if (selectedIds(mutableSelected).isEmpty()) {
                        "确定"
                    } else {
                        "确定（${selectedIds(mutableSelected).size}）"
                    })
                }
            }
        }
    }
}
