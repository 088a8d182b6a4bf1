/*
 * Keeps the SMS login draft in private SharedPreferences. Each write stamps key "t" with the
 * current time, and both reads treat data as expired once "t" is ten minutes old.
 */
package cn.belmedex.mtclab.ui.viewmodel

import android.content.Context
import android.content.SharedPreferences
import kotlin.Triple

/**
 * 短信登录页草稿持久化：进程被杀时仍可在 [TTL_MS] 内恢复手机号、倒计时与「是否已发码」。
 * 验证码不写入磁盘。
 */
object SmsLoginDraft {
    private const val PREF = "sms_login_draft"
    /**
     * 10 * 60 * 1000 = 600,000 ms.
     */
    private const val TTL_MS = 10 * 60 * 1000L

    private fun sp(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    fun active(ctx: Context): Boolean {
        val p = sp(ctx)
        if (!p.getBoolean("sms", false)) return false
        // If "t" was written 599,999 ms ago this returns true, and at 600,000 ms it returns false.
        // A missing "t" defaults to 0, so the difference is huge and the result is false.
        return System.currentTimeMillis() - p.getLong("t", 0L) < TTL_MS
    }

    /**
     * Refreshing "t" here also restarts load's window for any phone, until and sent values saved
     * earlier.
     */
    fun setMode(ctx: Context, sms: Boolean) {
        sp(ctx).edit()
            .putBoolean("sms", sms)
            .putLong("t", System.currentTimeMillis())
            .apply()
    }

    fun load(ctx: Context): Triple<String, Long, Boolean>? {
        val p = sp(ctx)
        // Checks age only, not the "sms" flag. Missing fields come back as "", 0 and false.
        if (System.currentTimeMillis() - p.getLong("t", 0L) >= TTL_MS) return null
        return Triple(
            p.getString("phone", "") ?: "",
            p.getLong("until", 0L),
            p.getBoolean("sent", false),
        )
    }

    fun save(ctx: Context, phone: String, until: Long, sent: Boolean) {
        // Always sets "sms" to true, so after a save active returns true for the next ten minutes.
        sp(ctx).edit()
            .putBoolean("sms", true)
            .putString("phone", phone)
            .putLong("until", until)
            .putBoolean("sent", sent)
            .putLong("t", System.currentTimeMillis())
            .apply()
    }

    fun clear(ctx: Context) {
        // Removes "t" as well, so active and load both fail their age check afterwards.
        sp(ctx).edit().clear().apply()
    }
}
