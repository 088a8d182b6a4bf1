package cn.belmedex.mtclab.labrec

import android.net.Uri

/** 暂存的待上传文件。 */
data class LrStaged(val uri: Uri, val name: String, val isImage: Boolean, var caption: String = "")
