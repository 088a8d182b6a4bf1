package cn.belmedex.mtclab.ui.theme.skin

/** 背景/通用面板形态 */
enum class SurfaceStyle {
    /** 面板不透明 */
    SOLID,

    /** 半透明磨砂面板 */
    GLASS,

    /** 纸张风格 */
    PAPER
}
