/*
 * Renders one student row by taking the student at the index and wiring the card's click to report
 * that student's id to onStudentClick.
 */
package cn.belmedex.mtclab.ui.screens.team

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import cn.belmedex.mtclab.data.model.TeamStudent

class StudentItem(
    private val items: List<TeamStudent>,
    private val onStudentClick: (Int) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val student = items[index]
        StudentCard(student, onClick = { onStudentClick(student.id) })
    }
}
