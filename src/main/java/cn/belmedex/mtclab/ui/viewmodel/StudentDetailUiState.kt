/*
 * Immutable screen state for one student's details: loading flag, error text and the loaded
 * student.
 */
package cn.belmedex.mtclab.ui.viewmodel

import cn.belmedex.mtclab.data.model.TeamStudent

data class StudentDetailUiState(
    val isLoading: Boolean = false,
    val error: String? = null,
    val student: TeamStudent? = null
)
