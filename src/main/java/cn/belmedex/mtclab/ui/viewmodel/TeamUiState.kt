/*
 * Immutable team screen state: a loading flag, an optional error, and essay and student lists that
 * start empty.
 */
package cn.belmedex.mtclab.ui.viewmodel

import cn.belmedex.mtclab.data.model.Essay
import cn.belmedex.mtclab.data.model.TeamStudent

data class TeamUiState(
    val isLoading: Boolean = false,
    val error: String? = null,
    val essays: List<Essay> = emptyList(),
    val students: List<TeamStudent> = emptyList()
)
