/*
 * Holds one shared composable, scoped to a row, that shows the cancel-login text and can serve as
 * button content.
 */
package cn.belmedex.mtclab.qr

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** 取消登录按钮的文字内容。 */
internal object ComposableSingletonsQrLogin {
  @JvmField val lambda: @Composable RowScope.() -> Unit =
    @Composable {
      Text("取消登录")
    }
}
