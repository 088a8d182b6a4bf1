package cn.belmedex.mtclab.qr

/** 扫码事件响应 */
data class QrScanResp(
    val ok: Boolean = false,
    val q: String? = null,
    val kind: String? = null,
    val title: String? = null,
    val device: String? = null,
    val ip: String? = null,
    val left: Int = 0,
    val error: String? = null,
    val note: String? = null,
    val site: String? = null
)
