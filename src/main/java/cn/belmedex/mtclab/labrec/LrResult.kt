/*
 * Carries an outcome as either Ok with data or Err with a message.
 */
package cn.belmedex.mtclab.labrec

// 通用
sealed class LrResult<out T> {
    data class Ok<T>(val data: T) : LrResult<T>()
    data class Err(val msg: String) : LrResult<Nothing>()
}
