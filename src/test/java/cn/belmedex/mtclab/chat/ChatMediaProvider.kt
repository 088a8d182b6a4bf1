package cn.belmedex.mtclab.chat

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.content.Context
import android.provider.OpenableColumns
import java.io.ByteArrayInputStream
import org.robolectric.Shadows.shadowOf

/**
 * The phone's gallery and files, as a picker's answer points into them: content:// uris with a
 * name, a type, bytes and a size (the size may say more than the bytes, as a huge file's would).
 */
class ChatMediaProvider : ContentProvider() {
    class Item(val name: String, val mime: String, val bytes: ByteArray, val size: Long = bytes.size.toLong())

    companion object {
        const val AUTHORITY = "cn.belmedex.mtclab.test.media"
        val items = mutableMapOf<String, Item>()

        /** Puts [item] on the phone and returns its uri (its bytes read through the resolver). */
        fun add(ctx: Context, item: Item): Uri = Uri.parse("content://$AUTHORITY/${items.size}/${item.name}").also {
            items[it.toString()] = item
            shadowOf(ctx.contentResolver).registerInputStreamSupplier(it) { ByteArrayInputStream(item.bytes) }
        }
    }

    override fun onCreate() = true
    override fun getType(uri: Uri) = items[uri.toString()]?.mime

    override fun query(uri: Uri, projection: Array<String>?, sel: String?, args: Array<String>?, sort: String?) =
        items[uri.toString()]?.let { MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(it.name, it.size)) } }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, sel: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, sel: String?, args: Array<String>?) = 0
}
