/*
 * Holds an uploaded file's name, URL and size.
 */
package cn.belmedex.mtclab.ui.viewmodel

data class UploadResult(
    val filename: String,
    val url: String,
    val size: Long
)
