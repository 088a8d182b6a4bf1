/*
 * Flow collector that hands every emitted string, together with the held text-field state, to
 * setInput, without filtering or changing it.
 */
package cn.belmedex.mtclab.ui.screens.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.coroutines.flow.FlowCollector

internal class InputCollector(
  private val tfvDelegate: MutableState<TextFieldValue>
) : FlowCollector<String> {
  override suspend fun emit(value: String) { setInput(tfvDelegate, value) }
}
