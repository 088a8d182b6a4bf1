/*
 * Closes the PDF document held in the state when its effect is disposed; null does nothing.
 */
package cn.belmedex.mtclab.labrec

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import cn.belmedex.mtclab.wenxian.WxPdfDoc

class LrPdfDocDisposer(private val docState: MutableState<WxPdfDoc?>) :
    DisposableEffectResult {
    override fun dispose() { docState.value?.close() }
}
