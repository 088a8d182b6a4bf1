/*
 * Renders three upload choices inside the caller's dropdown column, one each for the camera, the
 * image picker and the document picker. Each choice starts one of the launchers the caller passes
 * in. The caller owns all the state here as Compose snapshot state, so these writes recompose its
 * screen. Because each choice writes targetSub before it launches, the target is already set by
 * the time a launcher returns its result.
 */
package cn.belmedex.mtclab.labrec

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File

// Upload sources for sub [s]: each choice closes the menu, targets [s] and clears the staged files.
@Composable
fun ColumnScope.LrExpMenuItems(
    s: LrSub,
    ctx: Context,
    takePhoto: ManagedActivityResultLauncher<Uri, Boolean>,
    pickImages: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    pickDocs: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    staged: SnapshotStateList<LrStaged>,
    upMenu: MutableState<Boolean>,
    targetSub: MutableIntState,
    camFile: MutableState<File?>,
) {
    // startCamera gets the context, the takePhoto launcher (a Uri in, a Boolean result) and the
    // camFile holder.
    DropdownMenuItem(
        text = ComposableSingletonsLrScreensKt.takePhotoText,
        onClick = {
            upMenu.value = false
            targetSub.intValue = s.id
            staged.clear()
            startCamera(ctx, takePhoto, camFile)
        },
        leadingIcon = ComposableSingletonsLrScreensKt.takePhotoIcon,
    )
    // ImageOnly limits the system photo picker to images, and the launcher's result is a list of
    // Uris.
    DropdownMenuItem(
        text = ComposableSingletonsLrScreensKt.pickImagesText,
        onClick = {
            upMenu.value = false
            targetSub.intValue = s.id
            staged.clear()
            pickImages.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        },
        leadingIcon = ComposableSingletonsLrScreensKt.pickImagesIcon,
    )
    // The MIME filter admits PDF, older Word .doc, Word .docx and any image subtype, and the
    // picked Uris come back as a list.
    DropdownMenuItem(
        text = ComposableSingletonsLrScreensKt.pickDocsText,
        onClick = {
            upMenu.value = false
            targetSub.intValue = s.id
            staged.clear()
            pickDocs.launch(
                arrayOf(
                    "application/pdf",
                    "application/msword",
                    "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                    "image/*",
                )
            )
        },
        leadingIcon = ComposableSingletonsLrScreensKt.pickDocsIcon,
    )
}
