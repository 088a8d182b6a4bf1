/*
 * Wraps an outcome in one of three subclasses that all expose nullable data and message; only
 * Error sets message.
 */
package cn.belmedex.mtclab.util

/** 操作结果的泛型封装：Success 携带数据，Error 携带错误信息，Loading 表示进行中。 */
sealed class Resource<out T>(val data: T? = null, val message: String? = null) {
    class Success<T>(data: T) : Resource<T>(data)

    class Error<T>(message: String, data: T? = null) : Resource<T>(data, message)

    class Loading<T>(data: T? = null) : Resource<T>(data)
}
