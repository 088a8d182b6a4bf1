package cn.belmedex.mtclab.data.model

import com.google.gson.annotations.SerializedName

/**
 * The envelope every ApiService call (except the two AI chats) answers with: the payload under
 * `data` (a bare list for list endpoints), or an `error` with a code and a message.
 */
data class ApiResponse<T>(
    @SerializedName("data") val data: T? = null,
    @SerializedName("error") val error: ApiError? = null
)

data class ApiError(
    @SerializedName("code") val code: String? = null,
    @SerializedName("message") val message: String? = null
)
