/*
 * Two-case result type: Ok carries data, Err carries a message and a code.
 */
package cn.belmedex.mtclab.sciaihub

/** SahRepository 的结果：成功带数据，失败带提示文字和 HTTP 码（网络异常为 0）。 */
sealed class SahResult<out T> {
    data class Ok<T>(val data: T) : SahResult<T>()
    data class Err(val msg: String, val code: Int = 0) : SahResult<Nothing>()
}
