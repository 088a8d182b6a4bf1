/*
 * Holds the pending scan result in one shared state flow, which starts as null.
 */
package cn.belmedex.mtclab.qr

import kotlinx.coroutines.flow.MutableStateFlow

/** 保存待处理的扫码结果。 */
object QrLoginBus {
  val pending: MutableStateFlow<String?> = MutableStateFlow(null)
}
