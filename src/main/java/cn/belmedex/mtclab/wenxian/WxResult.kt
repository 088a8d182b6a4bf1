package cn.belmedex.mtclab.wenxian

// 密封结果类型
sealed class WxResult<out T> {
    // 成功结果，携带数据
    data class Ok<T>(val data: T) : WxResult<T>()
    // 失败结果，携带错误信息和可选的错误码
    data class Err(val msg: String, val code: Int = 0) : WxResult<Nothing>()
}
