package cn.belmedex.mtclab.ui.theme.skin

/** 头像类别。 */
enum class AvatarKind { PERSON, GROUP, TOOL }
