/*
 * Wraps a PhoneBindViewModel as a no-argument callback, so each invoke asks that model to run
 * refreshCaptcha.
 */
package cn.belmedex.mtclab.ui.screens.profile

import cn.belmedex.mtclab.ui.viewmodel.PhoneBindViewModel
import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class RefreshCaptchaReference(
    receiver: Any?
) : FunctionReferenceImpl(0, receiver, PhoneBindViewModel::class.java, "refreshCaptcha", "refreshCaptcha()V", 0),
    Function0<Any?> {
    /**
     * The receiver must be a PhoneBindViewModel, or the cast throws.
     */
    override fun invoke() {
        (receiver as PhoneBindViewModel).refreshCaptcha()
    }
}
