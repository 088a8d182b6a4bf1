package cn.belmedex.mtclab.chat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * 状态或消息变动后延迟 3 秒落盘缓存：延迟结束时取 _state 快照，在 IO 上连同最新的 _messages 走 saveCache。
 * 未就绪(ready=false)、offline 或还没有自己的 id 时跳过，免得用不完整的数据盖掉磁盘上的历史。
 */
internal suspend fun ChatRepository.autoSaveGate() {
    delay(3000L)
    // The state is read after the delay, so the latest state is checked, not the one that
    // triggered the tick.
    val state = _state.value
    if (!state.ready || state.offline || state.me == 0) return   // 未握手→占位无意义，首包未到就别写
    // 序列化与写盘放到 IO，避免卡住主线程
    withContext(Dispatchers.IO) { saveCache(state, _messages.value) }
}
