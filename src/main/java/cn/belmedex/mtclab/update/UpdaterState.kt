package cn.belmedex.mtclab.update

/**
 * Update progress as the stand-alone `UpdateDialog(state)` shows it: idle, a newer version
 * offered, a download in flight (fraction plus bytes), the package ready to install, or an error.
 */
sealed class UpdaterState {
    object Idle : UpdaterState()
    data class Available(val info: LatestInfo) : UpdaterState()
    data class Downloading(
        val info: LatestInfo,
        val progress: Float,
        val bytesDownloaded: Long,
        val totalBytes: Long,
    ) : UpdaterState()
    data class Ready(val info: LatestInfo) : UpdaterState()
    data class Error(val message: String) : UpdaterState()
}
