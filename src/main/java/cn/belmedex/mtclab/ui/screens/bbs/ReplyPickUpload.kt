/*
 * Runs one image upload through the view model and writes the result into Compose state shared
 * with the reply screen.
 */
package cn.belmedex.mtclab.ui.screens.bbs

import android.content.Context
import android.net.Uri
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import cn.belmedex.mtclab.bbs.BbsResult
import cn.belmedex.mtclab.ui.viewmodel.BbsDetailViewModel

/** Uploads one picked image, adds its URL to the reply images and lowers the pending-upload count. */
internal class ReplyPickUpload(
    private val vm: BbsDetailViewModel,
    private val uri: Uri,
    private val ctx: Context,
    private val images: SnapshotStateList<String>,
    private val uploading: MutableState<Int>,
) {
    suspend fun upload() {
        // An Ok result with a null url adds nothing, and an Err result only shows its message as a
        // short toast.
        when (val r = vm.upload(uri)) {
            is BbsResult.Ok -> r.data.url?.also(images::add)
            is BbsResult.Err -> Toast.makeText(ctx, r.msg, Toast.LENGTH_SHORT).show()
        }
        // Runs after both branches, so an Ok or an Err result each lowers the count by one.
        uploading.value -= 1
    }
}
