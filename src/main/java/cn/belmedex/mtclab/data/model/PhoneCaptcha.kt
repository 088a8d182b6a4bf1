/*
 * Gson-mapped captcha payload: a captcha_id and an image, both nullable strings.
 */
package cn.belmedex.mtclab.data.model

import com.google.gson.annotations.SerializedName

data class PhoneCaptcha(
    @SerializedName("captcha_id") val captchaId: String? = null,
    @SerializedName("image") val image: String? = null
)
