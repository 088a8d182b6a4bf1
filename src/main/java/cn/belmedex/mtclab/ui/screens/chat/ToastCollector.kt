/*
 * Flow collector that shows each emitted string as a short toast.
 */
package cn.belmedex.mtclab.ui.screens.chat

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.flow.FlowCollector

internal class ToastCollector(
  private val ctx: Context
) : FlowCollector<String> {
  override suspend fun emit(value: String) {
    // Collect on the main thread: this calls Toast directly without switching dispatchers.
    Toast.makeText(ctx, value, Toast.LENGTH_SHORT).show()
  }
}
