/*
 * Click handler that records which reply the reaction picker targets by writing the reply's id
 * into shared state.
 */
package cn.belmedex.mtclab.ui.screens.bbs

import androidx.compose.runtime.MutableState
import cn.belmedex.mtclab.bbs.BReply

internal class ReactPickerClick(
    private val r: BReply, private val reactPickerDelegate: MutableState<Int?>,
) : Function0<Unit> {
    override fun invoke() { reactPickerDelegate.value = r.id }
}
