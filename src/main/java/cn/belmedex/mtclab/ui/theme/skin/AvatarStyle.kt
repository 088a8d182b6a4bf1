package cn.belmedex.mtclab.ui.theme.skin

/** 头像风格：[SHAPES] 形状、[CIRCLE] 圆形、[ROUNDED] 圆角。 */
enum class AvatarStyle { SHAPES, CIRCLE, ROUNDED }
