/*
 * Draws the task at a list index as a TaskCard inside a lazy list item.
 */
package cn.belmedex.mtclab.ui.screens.task

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import cn.belmedex.mtclab.data.model.Task

internal class TaskItemContent(
    private val items: List<Task>,
    private val onTaskClick: (Int) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val task = items[index]
        // A click reports the captured task's id, not its index.
        TaskCard(task = task, onClick = { onTaskClick(task.id) })
    }
}
