package cn.belmedex.mtclab.ui.screens.home

/** 首页导航行为打包 */
class HomeNav(
    val articles:     () -> Unit,
    val experiments:  () -> Unit,
    val tasks:        () -> Unit,
    val notices:      () -> Unit,
    val profile:      () -> Unit,
    val calendar:     () -> Unit,
    val team:         () -> Unit,
    val ai:           () -> Unit,
    val literature:   () -> Unit,
    val sciHub:       () -> Unit,
    val wenxian:      () -> Unit,
    val labrec:       () -> Unit,
    val bbs:          () -> Unit,
    val bbsPath:      (String) -> Unit,
    val papers:       () -> Unit,
    val oss:          () -> Unit,
    val articleDetail: (Int) -> Unit,
    val experimentDetail: (Int) -> Unit,
    val taskDetail: (Int) -> Unit,
    val chats: () -> Unit,
    val event: (Int) -> Unit,
)
