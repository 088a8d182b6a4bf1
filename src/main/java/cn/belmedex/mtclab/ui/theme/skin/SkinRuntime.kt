package cn.belmedex.mtclab.ui.theme.skin

/** 供非 Compose 代码读取当前皮肤 / 深色。 */
object SkinRuntime {
    /**
     * Volatile makes each write visible across threads; the two fields are not updated together.
     */
    @Volatile var skin: Skin = Skin.DEFAULT
    @Volatile var dark: Boolean = false
}
