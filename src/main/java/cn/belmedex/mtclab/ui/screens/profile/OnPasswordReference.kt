/*
 * Wraps a PhoneBindViewModel as a one-argument String callback, so each invoke forwards its text
 * to that model's onPassword.
 */
package cn.belmedex.mtclab.ui.screens.profile

import cn.belmedex.mtclab.ui.viewmodel.PhoneBindViewModel
import kotlin.Unit
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class OnPasswordReference(
    receiver: Any?
) : FunctionReferenceImpl(1, receiver, PhoneBindViewModel::class.java, "onPassword", "onPassword(Ljava/lang/String;)V", 0),
    Function1<String, Any?> {
    /**
     * The receiver must be a PhoneBindViewModel, or the cast throws.
     */
    override fun invoke(p0: String) {
        (receiver as PhoneBindViewModel).onPassword(p0)
    }
}
