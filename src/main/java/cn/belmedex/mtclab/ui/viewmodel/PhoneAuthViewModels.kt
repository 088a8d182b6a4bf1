/*
 * Phone sign-in helpers for mainland mobile number normalization and checks, captcha error
 * detection, and countdown seconds.
 */
package cn.belmedex.mtclab.ui.viewmodel

import cn.belmedex.mtclab.data.model.PhoneResult

import kotlin.text.Regex

// ── Phone normalization ───────────────────────────────────────────────────────

private val PHONE_RE = Regex("^1[3-9]\\d{9}$")
/**
 * Removes spaces, hyphens and ASCII or full-width parentheses, then strips an 86, +86 or 0086
 * prefix only if eleven digits starting with 1 follow.
 */
fun normalizeCnPhone(raw: String): String =
    raw
        .replace(Regex("[\\s\\-()（）]"), "")
        .replace(Regex("^(\\+?86|0086)(?=1\\d{10}$)"), "")
fun isCnMobile(raw: String): Boolean = PHONE_RE.matches(normalizeCnPhone(raw))

internal fun isCaptchaError(r: PhoneResult) =
    r.code == "E_CAPTCHA_REQUIRED" || r.code == "E_CAPTCHA_WRONG"

// Whole seconds remaining until the given epoch millis, rounded up.
internal fun secsLeft(until: Long): Int {
    val ms = until - System.currentTimeMillis()
    // For example, 1001 ms left gives (1001 + 999) / 1000 = 2.
    return if (ms <= 0) 0 else ((ms + 999) / 1000).toInt()
}
