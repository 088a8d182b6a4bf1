/*
 * Renders one section of an experiment as a Compose block. The block has a header with a numbered
 * badge, a title and a subtitle line, an add menu that starts the camera, image picker or document
 * picker, and a more menu. Below the header it shows an optional summary, an upload progress line
 * and the list of file rows. Every action writes into state objects the caller owns: targetSub,
 * camFile, gal, shareFor, subEdit, confirmText, confirmDel and fileMenu. The caller reads those to
 * open dialogs or to handle launcher results. Before any launcher fires, targetSub is set to this
 * section's id, so the caller can tell which section the returned files belong to.
 */
package cn.belmedex.mtclab.labrec

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import cn.belmedex.mtclab.ui.theme.skin.LocalSkinTokens
import cn.belmedex.mtclab.ui.theme.skin.SkinLinearProgress
import java.io.File

/**
 * Keeps only references passed in by the caller and has no state of its own. An instance is called
 * like a composable function through invoke, and each recomposition reads the shared state again.
 */
internal class LrExpScreenLambda constructor(
    private val sub: LrSub,
    private val exp: LrExp,
    private val ctx: Context,
    private val takePhoto: ManagedActivityResultLauncher<Uri, Boolean>,
    private val pickImages: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    private val pickDocs: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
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
    private val fileMenu: MutableState<LrFile?>
) {
    @Composable
    operator fun invoke() {
        Column {
            // ===== 段头：序号徽 + 标题(副标) + 上传按钮 + ⋯ =====
            Row(
                modifier = Modifier.padding(start = 14.dp, top = 10.dp, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier.size(26.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color(0x1A0F766E)),
                    contentAlignment = Alignment.Center
                ) {
                    // The badge number is the 1-based position of sub in exp.subs, found by
                    // equality, so the third entry shows "3". exp.subs must be non-null or this
                    // throws. If sub is missing from the list, indexOf gives -1 and the badge
                    // shows 0.
                    val orderIndex: Int = exp.subs!!.indexOf(sub) + 1
                    Text(
                        text = orderIndex.toString(),
                        color = LR_TEAL,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                Column(modifier = Modifier.weight(1f).padding(horizontal = 10.dp)) {
                    Text(
                        text = sub.title,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    // Only the non-null parts are joined. The date appears only when present, the
                    // file count always appears (0 when files is null), and the share count
                    // appears only for a non-empty list. For example, no date, 3 files and 2
                    // shares gives "3 个文件 · 已分享 2 人".
                    Text(
                        text = listOfNotNull(sub.date?.let { d10(it) }, "${sub.files?.size ?: 0} 个文件", sub.shares?.takeIf { it.isNotEmpty() }?.let { "已分享 ${it.size} 人" }).joinToString(separator = " · "),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp
                    )
                }
                // A local open/closed flag for the add menu, remembered across recompositions of
                // this block.
                val addMenu = remember { mutableStateOf(false) }
                Box {
                    IconButton(onClick = { addMenu.value = true }) {
                        Icon(
                            imageVector = Icons.Default.Add,
                            contentDescription = "本段操作"
                        )
                    }
                    DropdownMenu(
                        expanded = addMenu.value,
                        onDismissRequest = { addMenu.value = false }
                    ) {
                        // The order matters. targetSub is set first, then the "lr" cache subfolder
                        // is created. The file name carries the section id and the current millis,
                        // so repeated shots do not share a name. The content URI uses the
                        // authority package name plus ".provider". camFile is stored before launch
                        // so the Boolean result can be matched to the file.
                        DropdownMenuItem(text = { Text(text = "拍照") }, onClick = { addMenu.value = false; targetSub.intValue = sub.id; val f = File(File(ctx.getCacheDir(), "lr").apply { mkdirs() }, "cam_${sub.id}_${System.currentTimeMillis()}.jpg"); val uri = FileProvider.getUriForFile( ctx, ctx.getPackageName() + ".provider", f ); camFile.value = f; takePhoto.launch(uri) })
                        // ImageOnly limits the system picker to images, and the launcher returns a
                        // list of URIs.
                        DropdownMenuItem(text = { Text(text = "从相册选图") }, onClick = { addMenu.value = false; targetSub.intValue = sub.id; pickImages.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) })
                        DropdownMenuItem(text = { Text(text = "选 PDF / 文件") }, onClick = { addMenu.value = false; targetSub.intValue = sub.id; pickDocs.launch(arrayOf("*/*")) })
                    }
                }
                val more = remember { mutableStateOf(false) }
                Box {
                    IconButton(onClick = { more.value = true }) {
                        Icon(
                            imageVector = Icons.Default.MoreHoriz,
                            contentDescription = "段操作"
                        )
                    }
                    DropdownMenu(
                        expanded = more.value,
                        onDismissRequest = { more.value = false }
                    ) {
                        // Opens the gallery on all of this section's files starting at index 0. A
                        // null files list becomes an empty one.
                        DropdownMenuItem(
                            text = { Text(text = "手机查看全部") },
                            onClick = { more.value = false; gal.value = sub.files.orEmpty() to 0 }
                        )
                        DropdownMenuItem(
                            text = { Text(text = "分享") },
                            onClick = { more.value = false; shareFor.value = sub }
                        )
                        DropdownMenuItem(
                            text = { Text(text = "重命名") },
                            onClick = { more.value = false; subEdit.value = sub }
                        )
                        // Deletion is deferred. Only the prompt text and a lambda are stored, and
                        // vm.delSub runs only if the caller later invokes confirmDel.
                        DropdownMenuItem(
                            text = { Text(text = "删除本段") },
                            onClick = {
                                more.value = false
                                confirmText.value = "删除本段？"
                                confirmDel.value = { vm.deleteSub(sub.id) }
                            }
                        )
                    }
                }
            }
            // Copied to a local so the null-or-blank check covers a single read.
            val summary: String? = sub.summary
            if (!summary.isNullOrBlank()) {
                Box(
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    LrSummary(sub.summary, sub.summary_fmt)
                }
            }
            // ups maps a section id to its progress text. When this section has no entry, the
            // whole progress block is hidden.
            val progressText = ups.value[sub.id]
            if (progressText != null) {
                // Only the first number before a percent sign is used. "2/3 上传中 42%" gives 0.42,
                // and text with no percent passes null to the progress bar.
                Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp)) {
                    Text(
                        text = progressText,
                        fontSize = 12.5.sp
                    )
                    Spacer(modifier = Modifier.height(6.dp))
                    // 进度文本中的百分比（如 "42%"）换算为 0..1，取不到则为 null
                    SkinLinearProgress(
                        Regex(pattern = "(\\d+)%").find(
                            input = progressText,
                            startIndex = 0
                        )?.groupValues?.get(1)?.toFloatOrNull()?.div(other = 100.0f),
                        Modifier.fillMaxWidth()
                    )
                }
            }
            // A null files list is treated as no files, so the empty hint shows.
            val files = sub.files.orEmpty()
            if (files.isEmpty()) {
                Text(
                    text = "还没有文件，点右上角相机图标拍照或上传",
                    modifier = Modifier.padding(14.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.5.sp
                )
            }
            // Tapping a row opens the gallery on the full list at that row's index, so tapping the
            // second file gives (files, 1). The other callback marks this file as the target of
            // the file menu.
            files.forEachIndexed { idx, file ->
                LrFileRow(
                    vm.repo,
                    file,
                    false,
                    { gal.value = files to idx },
                    { fileMenu.value = file }
                )
                // Dividers go only between rows, not after the last one, and are indented 88dp
                // from the start.
                if (idx < files.size - 1) HorizontalDivider(
                    modifier = Modifier.padding(start = 88.dp),
                    color = LocalSkinTokens.current.rule
                )
            }
            // Bottom spacing after the last row or after the empty hint.
            Spacer(modifier = Modifier.height(6.dp))
        }
    }
}
