/*
 * Holds team screen state and per-student detail state in private mutable flows, exposed read-only
 * as StateFlows. Construction starts a team load. Each load sets the loading flag, awaits the
 * essay request and then the student request in turn, and publishes both lists in one update.
 * Student detail loads run on their own and replace the detail state wholesale.
 */
package cn.belmedex.mtclab.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.belmedex.mtclab.data.repository.MainRepository
import cn.belmedex.mtclab.util.Resource
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class TeamViewModel @Inject constructor(
    private val mainRepository: MainRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(TeamUiState())
    val uiState: StateFlow<TeamUiState> = _uiState.asStateFlow()

    private val _detailState = MutableStateFlow(StudentDetailUiState())
    val detailState: StateFlow<StudentDetailUiState> = _detailState.asStateFlow()

    init {
        loadTeamData()
    }

    fun loadTeamData() {
        viewModelScope.launch {
            // Copying keeps the previously loaded lists visible while the reload runs; only the
            // loading flag and error change.
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)

            val essaysResult = mainRepository.getEssays()
            val studentsResult = mainRepository.getTeamStudents()

            // A failed request yields an empty list, so a single failure shows a partial screen
            // with no error.
            _uiState.value = _uiState.value.copy(
                isLoading = false,
                essays = (essaysResult as? Resource.Success)?.data ?: emptyList(),
                students = (studentsResult as? Resource.Success)?.data ?: emptyList(),
                // An error is shown only when both requests fail
                error = when {
                    // When both fail, the essay request's message is the one shown.
                    essaysResult is Resource.Error && studentsResult is Resource.Error -> essaysResult.message
                    else -> null
                }
            )
        }
    }

    fun loadStudentDetail(id: Int) {
        viewModelScope.launch {
            // Building a fresh state drops any earlier student or error before the new request
            // starts.
            _detailState.value = StudentDetailUiState(isLoading = true)

            when (val result = mainRepository.getTeamStudent(id)) {
                is Resource.Success -> {
                    _detailState.value = StudentDetailUiState(student = result.data)
                }
                is Resource.Error -> {
                    _detailState.value = StudentDetailUiState(error = result.message)
                }
                is Resource.Loading -> {}
            }
        }
    }

    fun refresh() {
        loadTeamData()
    }
}
