package cn.belmedex.mtclab.ui.theme.skin

/** 导航风格 —— [STANDARD] 标准导航栏；[FLOATING_PILL] 悬浮药丸。 */
enum class NavStyle { STANDARD, FLOATING_PILL }
