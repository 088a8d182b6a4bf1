/*
 * Turns a millisecond timestamp into the divider text shown between chat messages, using a shorter
 * form the closer the time is to now.
 */
package cn.belmedex.mtclab.ui.screens.chat

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * 聊天里的时间分隔文字：今天「HH:mm」，昨天「昨天 HH:mm」，今年「M月d日 HH:mm」，
 * 更早「yyyy年M月d日 HH:mm」。at 为毫秒时间戳。
 */
fun chatTime(at: Long): String {
    val then = Calendar.getInstance().apply { timeInMillis = at }
    val now = Calendar.getInstance()
    val hm = SimpleDateFormat("HH:mm", Locale.CHINA).format(Date(at))
    val sameYear = then.get(Calendar.YEAR) == now.get(Calendar.YEAR)
    // The day difference is only taken within one calendar year, so a message from 31 Dec viewed
    // on 1 Jan gets the full-year form, not 昨天.
    val dayDiff = if (sameYear) now.get(Calendar.DAY_OF_YEAR) - then.get(Calendar.DAY_OF_YEAR) else -1
    return when {
        sameYear && dayDiff == 0 -> hm
        sameYear && dayDiff == 1 -> "昨天 $hm"
        sameYear -> SimpleDateFormat("M月d日 HH:mm", Locale.CHINA).format(Date(at))
        else -> SimpleDateFormat("yyyy年M月d日 HH:mm", Locale.CHINA).format(Date(at))
    }
}
