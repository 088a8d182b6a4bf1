/*
 * Shows each collected string in a snackbar; emit suspends until showSnackbar returns, so messages
 * queue.
 */
package cn.belmedex.mtclab.cal

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

internal class SnackbarCollector(private val snack: SnackbarHostState) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        snack.showSnackbar(value)
    }
}
