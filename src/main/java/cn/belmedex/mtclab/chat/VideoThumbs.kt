/*
 * Produces video thumbnails for a string key through three layers: an in-memory LruCache, a JPEG
 * file under the app cache directory, and a frame extracted with MediaMetadataRetriever from a Uri
 * or a URL. A hit in a later layer fills the earlier ones, so the next load of that key returns
 * from memory. alias lets a second key reuse a thumbnail already stored under another key in both
 * layers.
 */
package cn.belmedex.mtclab.chat

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.LruCache
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object VideoThumbs {
    /**
     * Default sizeOf counts entries, so this holds at most 40 bitmaps whatever their pixel size.
     */
    private val mem = LruCache<String, Bitmap>(40)

    fun cached(key: String): Bitmap? = mem.get(key)

    /**
     * Names the file by the key's hash, so keys with equal hashCode share one file.
     */
    private fun diskFile(ctx: Context, key: String) =
        File(File(ctx.cacheDir, "vthumb").apply { mkdirs() },
             Integer.toHexString(key.hashCode()) + ".jpg")

    /** 1. Memory → 2. Disk → 3. retriever */
    suspend fun load(ctx: Context, key: String, uri: Uri?, url: String?, token: String?): Bitmap? =
        withContext(Dispatchers.IO) {
            mem.get(key)?.let { return@withContext it }
            val f = diskFile(ctx, key)
            // An unreadable file decodes to null and falls through to extraction, which overwrites
            // it.
            if (f.exists()) BitmapFactory.decodeFile(f.absolutePath)
                ?.also { mem.put(key, it); return@withContext it }
            val mmr = MediaMetadataRetriever()
            try {
                when {
                    uri != null -> mmr.setDataSource(ctx, uri)
                    // The token goes out as the header "Authorization: Token <token>".
                    url != null -> mmr.setDataSource(url,
                        if (token != null) mapOf("Authorization" to "Token $token") else emptyMap())
                    else -> return@withContext null
                }
                var bmp = mmr.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                    ?: return@withContext null
                val max = maxOf(bmp.width, bmp.height)
                if (max > 480) {
                    // Scales the longer side down to 480, keeping the aspect ratio: 1920x1080
                    // gives 480x270.
                    bmp = Bitmap.createScaledBitmap(bmp, bmp.width * 480 / max, bmp.height * 480 / max, true)
                }
                // A failed disk write is ignored; the bitmap is still cached in memory and
                // returned.
                runCatching { f.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 80, it) } }
                mem.put(key, bmp)
                bmp
            } catch (_: Exception) { null } finally { runCatching { mmr.release() } }
        }

    /** Copies the cached thumbnail of `from` to `to`. */
    fun alias(ctx: Context, from: String, to: String) {
        // Copies in both layers separately, so a key that is only on disk still gets aliased
        // there.
        mem.get(from)?.let { mem.put(to, it) }
        val f = diskFile(ctx, from)
        if (f.exists()) runCatching { f.copyTo(diskFile(ctx, to), overwrite = true) }
    }
}
