package cn.belmedex.mtclab.labrec

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun saveCaption(repo: LrRepository, f: LrFile, c: String, list: SnapshotStateList<LrFile>, ctx: Context) {
    when (val pr = repo.patchFile(f.id, mapOf("caption" to c))) {
        is LrResult.Err -> Toast.makeText(ctx, pr.msg, Toast.LENGTH_SHORT).show()
        is LrResult.Ok -> {
            // Looked up by id after the suspend, since the list may have changed or dropped the
            // file.
            val i = list.indexOfFirst { it.id == f.id }
            if (i >= 0) list[i] = list[i].copy(caption = c)
        }
    }
}

/** 双指缩放到图片上。 */
internal suspend fun AwaitPointerEventScope.zoomOnPinch(scale: MutableFloatState) {
    while (true) {
        val event = awaitPointerEvent()
        val pressed = event.changes.count { it.pressed }
        if (pressed < 2) continue
        val c0 = event.changes[0]; val c1 = event.changes[1]
        val before = (c0.previousPosition - c1.previousPosition).getDistance()
        val now = (c0.position - c1.position).getDistance()
        // Skips the update when both points coincide, avoiding division by zero. Example: scale 2,
        // distance 100 to 150 gives 3, kept within 1 to 6.
        if (before > 0f) {
            scale.floatValue = (scale.floatValue * now / before).coerceIn(1f, 6f)
            event.changes.forEach { it.consume() }
        }
    }
}
