/*
 * Starts the chat service after device boot or an app update, but only when stored state shows a
 * login and a non-empty token. onReceive filters the action, then reads DataStore on an IO
 * coroutine while goAsync keeps the broadcast alive.
 */
package cn.belmedex.mtclab.chat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import cn.belmedex.mtclab.data.repository.DataStoreRepository
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * 开机自启:监听 BOOT_COMPLETED(及 MY_PACKAGE_REPLACED,应用升级后重新拉起),
 * 已登录且有 token 则启动 ChatService。
 */
@AndroidEntryPoint
class BootReceiver : Hilt_BootReceiver() {
    @Inject lateinit var dataStore: DataStoreRepository

    override fun onReceive(ctx: Context, intent: Intent) {
        super.onReceive(ctx, intent)
        val action = intent.action ?: return
        // Other actions return before goAsync, so no pending result is left open.
        if (action != Intent.ACTION_BOOT_COMPLETED && action != Intent.ACTION_MY_PACKAGE_REPLACED) return
        // 异步判断登录态(DataStore 读取是挂起的),借 goAsync 在广播返回后仍完成工作
        val pr = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                if (dataStore.isLoggedIn.first() && !dataStore.token.first().isNullOrEmpty()) {
                    ChatService.start(ctx)
                }
            } finally {
                // finish runs even if a DataStore read throws, so the broadcast is always
                // released.
                pr.finish()
            }
        }
    }
}
