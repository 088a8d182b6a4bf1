/*
 * Keeps a draft of the phone-number setup in private SharedPreferences, stamping the save time so
 * that load ignores it after five minutes. shouldResumeOnce reports whether a draft exists only on
 * its first call in a process, using a flag kept in memory.
 */
package cn.belmedex.mtclab.ui.viewmodel

import android.content.Context
import android.content.SharedPreferences

/**
 * 通过 SharedPreferences 持久化的手机号设置草稿（mode、手机号、until 及保存时刻），超过 [TTL_MS] 即视为无草稿。
 */
object PhoneBindDraft {
    private const val PREF = "phone_bind_draft"
    /** 草稿最多保留多久；超过直接按无草稿处理。 */
    private const val TTL_MS = 5 * 60 * 1000L
    /**
     * Held only in memory, so it starts false again in each new process.
     */
    private var resumeChecked = false

    private fun sp(ctx: Context) = ctx.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    fun save(ctx: Context, mode: String, phone: String, until: Long) {
        sp(ctx).edit()
            .putString("mode", mode).putString("phone", phone).putLong("until", until)
            .putLong("t", System.currentTimeMillis()).apply()
    }

    /** 返回 (mode, 手机号, until)；无草稿 / 已超时返回 null。 */
    fun load(ctx: Context): Triple<String, String, Long>? {
        val sp = sp(ctx)
        // If nothing was saved, "t" defaults to 0, so the elapsed time exceeds the TTL and the
        // result is null. A missing mode or phone also gives null, and until defaults to 0.
        if (System.currentTimeMillis() - sp.getLong("t", 0L) >= TTL_MS) return null
        val mode = sp.getString("mode", null) ?: return null
        val phone = sp.getString("phone", null) ?: return null
        return Triple(mode, phone, sp.getLong("until", 0L))
    }

    fun clear(ctx: Context) = sp(ctx).edit().clear().apply()

    /** 每个进程只在首次调用时检查是否有草稿，之后一律返回 false。 */
    fun shouldResumeOnce(ctx: Context): Boolean {
        if (resumeChecked) return false
        resumeChecked = true
        return load(ctx) != null
    }
}
