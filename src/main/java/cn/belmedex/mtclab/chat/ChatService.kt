/*
 * Keeps the chat connection alive in a sticky foreground service. onCreate posts the service
 * notification before starting the repository, and every start command starts it again. Callers
 * use the companion start and stop helpers.
 */
package cn.belmedex.mtclab.chat

import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import androidx.core.content.ContextCompat

import dagger.hilt.android.AndroidEntryPoint

import javax.inject.Inject

/**
 * 前台服务（常驻）：START_STICKY，维持 ChatRepository 的连接。
 * 创建时先 startForeground，再 repo.start()；每次 onStartCommand 也会调用 repo.start()。
 */
@AndroidEntryPoint
class ChatService : Hilt_ChatService() {

    @Inject lateinit var repo: ChatRepository

    override fun onCreate() {
        super.onCreate()
        repo.notifier.ensureChannels()
        val n = repo.notifier.serviceNotification()
        // 长连接收消息，Android 14+ 以 remoteMessaging 类型启动前台服务
        try {
            // Both branches use notification id 4100, and the overload with a service type applies
            // from API 34.
            if (Build.VERSION.SDK_INT >= 34) startForeground(4100, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING)
            else startForeground(4100, n)
        } catch (e: Exception) {
            // 失败只记日志，照常启动 repo
            android.util.Log.w("ChatService", "startForeground failed", e)
        }
        repo.start()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // On the first start onCreate has already called repo.start(), so it runs twice then.
        // After the system restarts a sticky service the intent may be null, which is ignored
        // here.
        repo.start()
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        fun start(ctx: Context) {
            try { ContextCompat.startForegroundService(ctx, Intent(ctx, ChatService::class.java)) }
            catch (e: Exception) { android.util.Log.w("ChatService", "start failed", e) }
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, ChatService::class.java))
        }
    }
}
