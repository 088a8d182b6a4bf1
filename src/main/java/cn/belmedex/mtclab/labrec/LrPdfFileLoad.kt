/*
 * Downloads a file's PDF into the app cache on the IO dispatcher and returns it as an LrResult. A
 * non-empty cached copy, named by id and size, is reused instead of downloading again.
 */
package cn.belmedex.mtclab.labrec

import java.io.File
import java.io.FileOutputStream
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

/** 下载 PDF 到 app 缓存目录（复用已下载结果），返回本地文件。 */
internal suspend fun pdfFileBody(f: LrFile, repo: LrRepository): LrResult<File> = with(repo) { withContext(Dispatchers.IO) {
    // A null pdf reference returns Err at once, before any directory is created or any network
    // call is made.
    val s = f.pdf ?: return@withContext LrResult.Err("这个文件不能预览")
    val dir = File(context.cacheDir, "labrec").apply { mkdirs() }
    val dest = File(dir, "${f.id}_${f.size}.pdf")
    // Written under a unique name first and renamed only when complete.
    val tmp = File(dir, "${f.id}_${f.size}.pdf.${UUID.randomUUID()}.part")
    if (dest.exists() && dest.length() > 0) {
        LrResult.Ok(dest)
    } else {
        try {
            ensureToken()
            http.newCall(Request.Builder().url(fileUrl(s)).build()).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext LrResult.Err("下载失败（HTTP ${resp.code}）")
                resp.body!!.byteStream().use { ins ->
                    FileOutputStream(tmp).use { out -> ins.copyTo(out) }
                }
            }
            // check throws if the rename fails, so the catch deletes the partial file and returns
            // Err rather than Ok.
            check(tmp.renameTo(dest))
            LrResult.Ok(dest)
        } catch (e: Exception) {
            // 不留下半截文件，否则下次会被当成已缓存
            tmp.delete()
            LrResult.Err("下载失败：${e.message ?: ""}")
        }
    }
} }
