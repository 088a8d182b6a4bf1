package cn.belmedex.mtclab.ui.viewmodel

import cn.belmedex.mtclab.data.model.PhoneStatus

/** 手机号设置页 UI 状态。 */
data class PhoneUi(
    val loading: Boolean = true,
    val status: PhoneStatus? = null,
    val loadError: String? = null,

    val mode: PhoneMode? = null,
    val step: PhoneStep = PhoneStep.AUTH,
    val useSms: Boolean = false,

    val password: String = "",
    val oldCode: String = "",
    val phone: String = "",
    val code: String = "",
    val reauth: String = "",

    val busy: Boolean = false,
    val sendingOld: Boolean = false,
    val sendingNew: Boolean = false,
    val countdownOld: Int = 0,
    val countdownNew: Int = 0,

    val message: String? = null,
    val isError: Boolean = false,
    val captcha: CaptchaUi = CaptchaUi(),
    val done: String? = null,
)
