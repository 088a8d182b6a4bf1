package cn.belmedex.mtclab.ui.theme.skin

/**
 * 外观偏好 —— 「外观皮肤」设置的用户可调项。
 *
 * @property skin 当前选中的主题
 * @property darkMode 手动深浅色覆盖：null=跟随、true=强制深色、false=强制浅色。
 */
data class AppearancePrefs(
    val skin: Skin = Skin.DEFAULT,
    val darkMode: Boolean? = null
)
