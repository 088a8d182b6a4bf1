package cn.belmedex.mtclab.ui.screens.profile

/**
 * One device entry: its kind, name, IP, last use and whether it is the
 * current device.
 */
data class AppDevice(
    val id: Int = 0,
    val kind: String? = null,
    val kind_label: String? = null,
    val name: String? = null,
    val ip: String? = null,
    val last_used: String? = null,
    val current: Boolean = false,
)
