/*
 * Gathers every state holder and activity-result launcher that one submission card needs, so the
 * card body can be drawn with a single call. Invoking it wraps the body in LrMargin for sub, then
 * builds an LrExpScreenLambda from all constructor values and runs it at once. The class keeps no
 * state of its own. The MutableState objects, the SnapshotStateList and the launchers belong to
 * the caller and are shared with other handlers, so writes made inside the body appear wherever
 * those states are read.
 */
package cn.belmedex.mtclab.labrec

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File

/**
 * Content of a submission's skin card: the submission body wrapped in
 * [LrMargin].
 */
internal class SkinCardContent(
    private val sub: LrSub,
    private val exp: LrExp,
    private val ctx: Context,
    private val takePhoto: ManagedActivityResultLauncher<Uri, Boolean>,
    private val pickImages: ManagedActivityResultLauncher<PickVisualMediaRequest, List<@JvmSuppressWildcards Uri>>,
    private val pickDocs: ManagedActivityResultLauncher<Array<String>, List<@JvmSuppressWildcards Uri>>,
    private val staged: SnapshotStateList<LrStaged>,
    private val targetSub: MutableIntState,
    private val camFile: MutableState<File?>,
    private val vm: LrExpViewModel,
    private val gal: MutableState<Pair<List<LrFile>, Int>?>,
    private val shareFor: MutableState<LrSub?>,
    private val subEdit: MutableState<LrSub?>,
    private val confirmText: MutableState<String?>,
    private val confirmDel: MutableState<(() -> Unit)?>,
    private val ups: State<Map<Int, String>>,
    private val fileMenu: MutableState<LrFile?>,
) {

    /**
     * This runs during composition, so each recomposition of the card builds a fresh
     * LrExpScreenLambda, because the object is not remembered.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        LrMargin(sub) {
            // Arguments are passed by position, so their order must match LrExpScreenLambda's
            // constructor. The trailing () invokes the new object straight away inside LrMargin's
            // content.
            LrExpScreenLambda(
                sub,
                exp,
                ctx,
                takePhoto,
                pickImages,
                pickDocs,
                staged,
                targetSub,
                camFile,
                vm,
                gal,
                shareFor,
                subEdit,
                confirmText,
                confirmDel,
                ups,
                fileMenu,
            )()
        }
    }
}
