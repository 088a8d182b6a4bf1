/*
 * Three Robolectric shadows that together make PdfRenderer usable in JVM tests. Opening a
 * ParcelFileDescriptor yields an empty instance and records its File in a shared map. The renderer
 * shadow looks that file up, parses it with WenxianData.readPdf and keeps one width-height pair
 * per page. The page shadow takes its size from the renderer's shadow by index. Calls must run in
 * that order: open the descriptor, construct the renderer, then open pages. Rendering leaves
 * bitmaps untouched and closing does nothing.
 */
package cn.belmedex.mtclab.wenxian

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.File
import java.util.Collections
import java.util.IdentityHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import stubs.server.WenxianData

/*
 * Robolectric has no PdfRenderer (pdfium is native) and its ParcelFileDescriptor.open needs
 * `--add-opens java.base/java.io`: these test shadows read a PDF's page count and page sizes from the
 * file (as stubs/server does) and render blank pages, so the reader's pages, tools and gestures run.
 */
private val unsafe: sun.misc.Unsafe = sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as sun.misc.Unsafe
/**
 * Keyed by object identity and never emptied, so each opened descriptor stays mapped to its file
 * for the rest of the run.
 */
private val files: MutableMap<ParcelFileDescriptor, File> = Collections.synchronizedMap(IdentityHashMap())

@Implements(ParcelFileDescriptor::class)
class WenxianShadowPfd {
    companion object {
        @JvmStatic @Implementation
        fun open(file: File, mode: Int): ParcelFileDescriptor {
            if (!file.exists()) throw java.io.FileNotFoundException(file.path)
            // allocateInstance builds the descriptor without running any constructor, so no real
            // file descriptor is opened; mode is not used.
            return (unsafe.allocateInstance(ParcelFileDescriptor::class.java) as ParcelFileDescriptor).also { files[it] = file }
        }
    }
}

@Implements(PdfRenderer::class)
class WenxianShadowPdfRenderer {
    @RealObject lateinit var real: PdfRenderer
    var sizes: List<IntArray> = emptyList()

    @Implementation fun __constructor__(input: ParcelFileDescriptor) {
        // getValue throws if the descriptor did not come from the shadowed open; a file readPdf
        // cannot parse becomes an IOException.
        val t = WenxianData.readPdf(files.getValue(input).readBytes()) ?: throw java.io.IOException("not a PDF")
        // Each page gets the same width and height, taken from the parsed document's w and h.
        sizes = t.pages.map { intArrayOf(t.w.toInt(), t.h.toInt()) }
    }
    @Implementation fun getPageCount(): Int = sizes.size
    /**
     * Calling Page's constructor reflectively with the real renderer makes the page shadow's
     * constructor run, where it looks up its size.
     */
    @Implementation fun openPage(index: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(PdfRenderer.Page::class.java,
        ClassParameter.from(PdfRenderer::class.java, real), ClassParameter.from(Int::class.javaPrimitiveType, index))
    @Implementation fun close() {}
}

@Implements(PdfRenderer.Page::class)
class WenxianShadowPdfPage {
    private var index = 0
    private var size = IntArray(2)
    /**
     * Shadow.extract reaches the renderer's shadow; an index outside the page list throws here.
     */
    @Implementation fun __constructor__(r: PdfRenderer, i: Int) { index = i; size = Shadow.extract<WenxianShadowPdfRenderer>(r).sizes[i] }
    @Implementation fun getIndex(): Int = index
    @Implementation fun getWidth(): Int = size[0]
    @Implementation fun getHeight(): Int = size[1]
    @Implementation fun render(b: Bitmap, r: Rect?, m: Matrix?, mode: Int) {}
    @Implementation fun close() {}
}
