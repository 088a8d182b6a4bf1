/*
 * Carries either a result value or an error message with an optional code, which defaults to 0.
 */
package cn.belmedex.mtclab.bbs

sealed class BbsResult<out T> {
    data class Ok<T>(val data: T) : BbsResult<T>()
    data class Err(val msg: String, val code: Int = 0) : BbsResult<Nothing>()

    fun getOrNull(): T? = (this as? Ok<T>)?.data
    fun errorOrNull(): String? = (this as? Err)?.msg
}
