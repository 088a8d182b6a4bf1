/*
 * Closes the held PDF document, if there is one, when its Compose effect is disposed.
 */
package cn.belmedex.mtclab.wenxian

import androidx.compose.runtime.DisposableEffectResult

private class WxDocDisposable(private val doc: WxPdfDoc?) : DisposableEffectResult {
    override fun dispose() { doc?.close() }
}
