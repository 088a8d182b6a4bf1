/*
 * Immutable captcha state: optional id and image, typed answer, visibility flag.
 */
package cn.belmedex.mtclab.ui.viewmodel

import android.graphics.Bitmap

data class CaptchaUi(
    val id: String? = null,
    val image: Bitmap? = null,
    val answer: String = "",
    val visible: Boolean = false
)
