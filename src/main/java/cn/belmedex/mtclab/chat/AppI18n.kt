package cn.belmedex.mtclab.chat

/**
 * 聊天名单里用到的界面文字。[str] 按键取文字，认不出的键原样返回；
 * [strf] 先按键取格式串（认不出的键本身当格式串，如 "@%d"），再代入参数。
 */
object AppI18n {
    private val texts = mapOf(
        "chat_online" to "在线",
        "chat_offline" to "离线",
        "chat_sign_done" to "已签到",
        "chat_sign_pending" to "未签到",
        "chat_points_n" to "积分 %d",
        "chat_rank_n" to "第 %d 名",
        "chat_level_n" to "Lv.%d",
    )

    fun str(key: String): String = texts[key] ?: key

    fun strf(key: String, vararg args: Any?): String = String.format(str(key), *args)
}
