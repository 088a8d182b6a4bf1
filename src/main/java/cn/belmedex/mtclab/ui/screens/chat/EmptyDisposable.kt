/*
 * A DisposableEffectResult whose dispose does nothing, for effects needing no cleanup.
 */
package cn.belmedex.mtclab.ui.screens.chat

import androidx.compose.runtime.DisposableEffectResult

class EmptyDisposable : DisposableEffectResult {
  override fun dispose() {}
}
