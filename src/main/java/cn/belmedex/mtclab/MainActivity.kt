/*
 * Hosts the single Compose screen and turns launch intents into pending state for the UI: a
 * conversation id from a notification, a QR login id from a link, and test-only appearance and
 * route extras. The same handlers run on the first create and on each new intent, and each removes
 * what it consumed. Before the first frame, the theme is seeded with the stored appearance by a
 * blocking read.
 */
package cn.belmedex.mtclab

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import cn.belmedex.mtclab.chat.ChatRepository
import cn.belmedex.mtclab.data.repository.DataStoreRepository
import cn.belmedex.mtclab.qr.QrLoginBus
import cn.belmedex.mtclab.qr.qidFromText
import cn.belmedex.mtclab.ui.shell.TestRouteBus
import cn.belmedex.mtclab.ui.theme.skin.MtcTheme
import cn.belmedex.mtclab.ui.theme.skin.Skin
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first

@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {

    @Inject
    lateinit var dataStoreRepository: DataStoreRepository

    @Inject
    lateinit var chatRepository: ChatRepository

    /** 从通知点击进入：读 open_chat_conv，写入 pendingOpen 供界面跳转。 */
    private fun handleChatIntent(intent: Intent?) {
        // A missing extra defaults to 0, so only positive conversation ids are forwarded.
        val conv = intent?.getIntExtra("open_chat_conv", 0) ?: 0
        if (conv > 0) {
            // Removing the extra stops a recreated activity, which sees the same intent object,
            // from opening the conversation again.
            intent?.removeExtra("open_chat_conv")
            chatRepository.pendingOpen.value = conv
        }
    }

    /**
     * 从扫码登录进入：解析 intent.data 中的 qid，交 [QrLoginBus]。
     * 只读一次即清空 intent.data 防重复触发。
     */
    private fun handleQrIntent(intent: Intent?) {
        val uri = intent?.data?.toString()
        // When no qid can be parsed, the intent is left as it was.
        val qid = qidFromText(uri) ?: return
        intent?.data = null
        QrLoginBus.pending.value = qid
    }

    /**
     * UI 测试专用：-e <key> <value> 注入。
     * - mtc_dark     system/0/1 → 持久化外观预设
     * - mtc_skin     主题包切换
     * - mtc_route    直接落到某允许的路由
     */
    private fun handleTestExtras(intent: Intent?) {
        val skin = intent?.getStringExtra("mtc_skin")
        val dark = intent?.getStringExtra("mtc_dark")
        val route = intent?.getStringExtra("mtc_route")
        // All three extras are removed before they are validated, so a rejected route or skin is
        // discarded as well.
        intent?.removeExtra("mtc_skin"); intent?.removeExtra("mtc_dark"); intent?.removeExtra("mtc_route")
        if (skin != null || dark != null) {
            // The writes block here so that, during onCreate, they finish before the appearance is
            // read for the initial theme.
            runBlocking {
                if (skin != null) dataStoreRepository.setSkin(Skin.of(skin))
                // Values other than "1", "0" or "system" leave the dark mode setting unchanged.
                when (dark) {
                    "1" -> dataStoreRepository.setDarkModeOrSystem(true)
                    "0" -> dataStoreRepository.setDarkModeOrSystem(false)
                    "system" -> dataStoreRepository.setDarkModeOrSystem(null)
                }
            }
        }
        // A route that TestRouteBus does not allow is dropped silently.
        if (route != null && TestRouteBus.allowed(route)) TestRouteBus.pending.value = route
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The new intent is handled directly without setIntent, so getIntent() keeps returning the
        // launch intent.
        handleTestExtras(intent); handleChatIntent(intent); handleQrIntent(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // 1. 安装系统启动图 (必须在 super.onCreate 之前调用)
        installSplashScreen()

        super.onCreate(savedInstanceState)

        // 2. 启用边到边
        enableEdgeToEdge()

        // 处理从通知点击携带的跳转会话意图
        handleChatIntent(intent)
        // 处理从扫码登录携带的链接
        handleQrIntent(intent)
        handleTestExtras(intent)

        // 预取外观偏好作为主题初始值
        val initialAppearance = runBlocking {
            // Blocking for the first emission means the first composition uses the stored skin and
            // mode instead of a default.
            dataStoreRepository.appearance.first()
        }

        setContent {
            val systemDark = isSystemInDarkTheme()
            // Later changes to the preference recompose the theme live.
            val appearance by dataStoreRepository.appearance.collectAsState(initial = initialAppearance)

            // 解析深色模式：null遵循系统，true/false覆盖系统
            val isDark = appearance.darkMode ?: systemDark

            // For example, darkMode null on a device in dark mode gives isDark true, while
            // darkMode false forces light mode either way.
            MtcTheme(
                skin = appearance.skin,
                dark = isDark,
                root = true
            ) {
                MTCLabApp(dataStoreRepository = dataStoreRepository)
            }
        }
    }
}
