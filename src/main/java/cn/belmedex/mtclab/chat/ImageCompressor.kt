package cn.belmedex.mtclab.chat

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import java.io.File
import kotlin.math.roundToInt

/**
 * Send-side image compression: long edge ≤ [MAX_SIDE]px, orientation fixed,
 * alpha flattened, re-encoded as JPEG at [QUALITY]. GIFs pass through untouched.
 *
 * Bounded memory: decodes with inSampleSize, then exact-scales to a ≤ [MAX_SIDE]
 * bitmap before touching pixels.
 */
object ImageCompressor {
    const val MAX_SIDE = 1920
    const val QUALITY = 82
    /** Files at or below this size that are already within [MAX_SIDE] are sent as-is. */
    private const val SMALL_BYTES = 350 * 1024

    data class Result(val file: File, val width: Int, val height: Int, val bytes: Long)

    /**
     * Compress [uri] to a JPEG in cache. Returns null to mean "send the original
     * as-is" — covers GIF, small files already under [SMALL_BYTES], decode failure,
     * OR an output that turned out no smaller than the original.
     */
    fun compress(ctx: Context, uri: Uri, originalBytes: Long, mime: String?): Result? {
        if (mime == "image/gif") return null                 // keep animation
        val cr = ctx.contentResolver

        // ── 1. Bounds only (no pixel alloc) ──
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        (cr.openInputStream(uri) ?: return null).use { BitmapFactory.decodeStream(it, null, bounds) }
        val srcW = bounds.outWidth
        val srcH = bounds.outHeight
        if (srcW <= 0 || srcH <= 0) return null

        // Already small AND within target dimensions → ship as-is.
        if (maxOf(srcW, srcH) <= MAX_SIDE && originalBytes in 1..SMALL_BYTES) {
            android.util.Log.i("ImageCompressor", "small, send original ${srcW}x${srcH} $originalBytes B")
            return null
        }

        // ── 2. Power-of-two decode so the raw bitmap is near target ──
        var sample = 1
        /**
         * Stops at the largest power of two that keeps the decoded long edge ≥ MAX_SIDE, so step 3
         * only scales down. Example: 8000px gives sample 4, decoding about 2000px, then a scale of
         * 0.96.
         */
        while (maxOf(srcW, srcH) / (sample * 2) >= MAX_SIDE) sample *= 2
        val decodeOpts = BitmapFactory.Options().apply {
            inSampleSize = sample
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        var bmp: Bitmap = cr.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, decodeOpts)
        } ?: return null

        // ── 3. Exact scale to ≤ MAX_SIDE + apply EXIF orientation ──
        val scale = MAX_SIDE.toFloat() / maxOf(bmp.width, bmp.height)
        /**
         * Opens a fresh stream because the earlier ones were consumed by decoding.
         */
        val rotation = cr.openInputStream(uri)?.use { ins ->
            when (ExifInterface(ins).getAttributeInt(
                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
        } ?: 0f
        /**
         * A scale of 1 or more means the bitmap already fits, so it is never upscaled.
         */
        if (scale < 1f || rotation != 0f) {
            val m = Matrix().apply {
                if (scale < 1f) postScale(scale, scale)
                // Rotation after scaling, so a 90° or 270° turn swaps width and height in the
                // Result.
                if (rotation != 0f) postRotate(rotation)
            }
            val normalized = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
            // createBitmap may hand back the same instance, and recycling it then would free the
            // result.
            if (normalized !== bmp) bmp.recycle()
            bmp = normalized
        }

        // ── 4. Flatten alpha → white (JPEG has no alpha) ──
        if (bmp.hasAlpha()) {
            val flat = Bitmap.createBitmap(bmp.width, bmp.height, Bitmap.Config.ARGB_8888)
            Canvas(flat).apply {
                drawColor(Color.WHITE)
                drawBitmap(bmp, 0f, 0f, null)
            }
            bmp.recycle()
            bmp = flat
        }

        // ── 5. Encode JPEG ──
        val out = File(ctx.cacheDir, "img_${System.currentTimeMillis()}_${(Math.random() * 1_000_000).roundToInt()}.jpg")
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, QUALITY, it) }
        /**
         * Captured before recycle, with dimensions taken after rotation.
         */
        val result = Result(out, bmp.width, bmp.height, out.length())
        bmp.recycle()
        // Output not actually smaller → send the original (e.g. already-tight PNG).
        if (originalBytes > 0 && result.bytes >= originalBytes) {
            android.util.Log.i("ImageCompressor", "compressed not smaller (${result.bytes} >= $originalBytes), send original")
            out.delete()
            return null
        }
        android.util.Log.i("ImageCompressor", "compressed ${srcW}x${srcH} $originalBytes B -> ${result.width}x${result.height} ${result.bytes} B (rot $rotation)")
        return result
    }
}
