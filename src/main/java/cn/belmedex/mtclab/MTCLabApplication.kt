/*
 * Sets up the app at process start: it gives Coil its image loader settings, creates notification
 * channels, sets up device info, and installs a session guard. When the session becomes
 * unauthorized, the guard tears chat down before logging out. A process-wide lifecycle observer
 * marks the chat repository as foreground or background and resyncs it on every return to the
 * foreground. The injected fields are only usable after super.onCreate(), because Hilt injects
 * them there.
 */
package cn.belmedex.mtclab

import android.app.Application
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import cn.belmedex.mtclab.auth.DeviceInfo
import cn.belmedex.mtclab.auth.SessionGuard
import cn.belmedex.mtclab.chat.ChatRepository
import cn.belmedex.mtclab.chat.ChatService
import cn.belmedex.mtclab.data.repository.DataStoreRepository
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.decode.ExifOrientationPolicy
import dagger.hilt.android.HiltAndroidApp
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

@HiltAndroidApp
class MTCLabApplication : Hilt_MTCLabApplication(), ImageLoaderFactory {
    @Inject lateinit var dataStore: DataStoreRepository
    @Inject lateinit var chatRepository: ChatRepository

    /**
     * SupervisorJob keeps the scope alive if one teardown coroutine fails, and Main runs that
     * teardown on the UI thread.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** Coil 全局配置：尊重 EXIF 方向，并启用淡入效果。 */
    override fun newImageLoader(): ImageLoader =
        ImageLoader.Builder(this)
            .bitmapFactoryExifOrientationPolicy(ExifOrientationPolicy.RESPECT_ALL)
            .crossfade(true)
            .build()

    override fun onCreate() {
        super.onCreate()
        // 预建通知渠道
        chatRepository.notifier.ensureChannels()
        DeviceInfo.init(this)

        // 会话失效时：停止聊天服务与仓库，再清除本地登录状态。
        SessionGuard.install(
            tokenProvider = { runBlocking { dataStore.token.first() } },
            onUnauthorized = {
                appScope.launch {
                    // The chat service and repository are stopped before the logout clears
                    // credentials.
                    ChatService.stop(this@MTCLabApplication)
                    chatRepository.stop()
                    dataStore.logout()
                }
                Unit
            },
        )

        // ProcessLifecycleOwner reports onStart when the first activity becomes visible and onStop
        // shortly after the last one stops, so this tracks the whole app rather than one screen.
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                chatRepository.appForeground = true
                chatRepository.resync()
            }
            override fun onStop(owner: LifecycleOwner) { chatRepository.appForeground = false }
        })
    }
}
