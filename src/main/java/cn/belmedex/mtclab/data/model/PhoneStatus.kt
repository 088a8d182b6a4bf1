/*
 * Gson-mapped phone status covering eligibility, binding, the masked number and verification time,
 * plus display texts.
 */
package cn.belmedex.mtclab.data.model

import com.google.gson.annotations.SerializedName

/**
 * Both flags default to false, so missing keys read as ineligible and unbound.
 */
data class PhoneStatus(
    @SerializedName("eligible") val eligible: Boolean = false,
    @SerializedName("reason") val reason: String? = null,
    @SerializedName("bound") val bound: Boolean = false,
    @SerializedName("phone_masked") val phoneMasked: String? = null,
    @SerializedName("verified_at") val verifiedAt: String? = null,
    @SerializedName("empty_text") val emptyText: String? = null,
    @SerializedName("not_eligible_text") val notEligibleText: String? = null
)
