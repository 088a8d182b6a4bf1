package cn.belmedex.mtclab.ui.shell

/**
 * 导航外壳描述：当前屏是否为顶级屏、是否平板
 */
data class NavChrome(
    val topLevel: Boolean = false,
    val tablet: Boolean = false,
)
