/*
 * Immutable state for the SMS login screen: inputs, send and verify progress, countdown, a message
 * marked as error or not, and captcha.
 */
package cn.belmedex.mtclab.ui.viewmodel

data class SmsLoginUi(
    val phone: String = "",
    val code: String = "",
    val sending: Boolean = false,
    val verifying: Boolean = false,
    val countdown: Int = 0,
    val codeSent: Boolean = false,
    val message: String? = null,
    val isError: Boolean = false,
    val captcha: CaptchaUi = CaptchaUi(),
)
