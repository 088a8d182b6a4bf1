/*
 * Collects the fixed composable pieces used by the lab-record screens. Each is held as a lambda
 * value, built once and passed to any slot that expects content. Most are a single icon or a
 * single Chinese text label for tabs, buttons, menus, dialogs and list placeholders. The one with
 * logic, expNavHostContent, creates its own NavController that starts on a blank route; a
 * LaunchedEffect keyed on the host's key then calls navigateToKey to push the experiment, shared
 * sub-experiment or PDF screen. Each pushed screen gets a back callback that pops this controller
 * and falls back to close(), and the experiment and sub-experiment screens also get a callback
 * that pushes a PDF route onto the same stack.
 */
package cn.belmedex.mtclab.labrec

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.AddPhotoAlternate
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Collections
import androidx.compose.material.icons.outlined.CreateNewFolder
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument

/**
 * Properties of an object are initialized once, so every caller reuses the same lambda instances
 * instead of building new ones.
 */
object ComposableSingletonsLrScreensKt {
    /**
     * Start route of the nested host: an empty full-size Box that ignores its back stack entry.
     * NavHost needs a start destination before the key is applied, and this one draws nothing
     * until navigateToKey replaces it.
     */
    internal val emptyStartDestination: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = @Composable { it: NavBackStackEntry -> Box(modifier = Modifier.fillMaxSize()) }

    /**
     * Hosts one experiment's screens in a nested NavHost. key is what to open (an experiment id, or
     * a shared sub-experiment or PDF as [navigateToKey] encodes them), and close dismisses the host
     * when back is pressed with nothing left beneath.
     */
    internal val expNavHostContent: @Composable (Int, () -> Unit) -> Unit = @Composable { key: Int, close: () -> Unit ->
        val nav = rememberNavController()
        NavHost(navController = nav, startDestination = "empty") {
            composable(route = "empty", content = emptyStartDestination)
            // Route ids are declared IntType, so an entry such as "exp/12" yields expId 12. If the
            // arguments bundle is null, the ?: 0 supplies id 0, which is passed on unchanged.
            composable(route = "exp/{id}", arguments = listOf(navArgument(name = "id") { type = NavType.IntType })) { e: NavBackStackEntry ->
                val expId = e.arguments?.getInt("id") ?: 0
                // Back: close() runs only when popBackStack returns false, meaning nothing was
                // popped. When it returns true, the host stays and shows the new top entry. The
                // third argument pushes "pdf/<id>" onto this same stack, so going back from that
                // PDF returns to this screen.
                LrExpScreen(expId, { when (nav.popBackStack()) {
                    false -> close()
                    true -> Unit
                } }, { pdfId: Int -> nav.navigate("pdf/$pdfId") })
            }
            // Same shape as the exp route, but for a shared sub-experiment screen. Its back and
            // open-PDF handling are identical, so both routes lead into the same pdf route.
            composable(route = "sub/{id}", arguments = listOf(navArgument(name = "id") { type = NavType.IntType })) { e: NavBackStackEntry ->
                val id = e.arguments?.getInt("id") ?: 0
                LrSharedSubScreen(id, { when (nav.popBackStack()) {
                    false -> close()
                    true -> Unit
                } }, { pdfId: Int -> nav.navigate("pdf/$pdfId") })
            }
            // The PDF route takes only a back callback and opens nothing further, so it is the
            // deepest entry this host pushes itself.
            composable(
                route = "pdf/{id}",
                arguments = listOf(navArgument(name = "id") { type = NavType.IntType }),
            ) { e: NavBackStackEntry ->
                val id = e.arguments?.getInt("id") ?: 0
                LrPdfScreen(id, {
                    // Same rule as the when blocks above: a pop that removes nothing closes the
                    // host.
                    if (!nav.popBackStack()) close()
                })
            }
        }
        // Open the requested screen on top of the blank start destination.
        LaunchedEffect(key1 = key) {
            // Re-runs whenever key changes. Nav and LaunchedEffect share this composable, so the
            // effect runs after NavHost has set its graph.
            // The first time, this removes "empty" from the back stack, making the opened screen
            // the root. Back from it then reaches close() instead of the blank screen.
            navigateToKey(key, nav)
        }
    }

    /**
     * 18.dp is smaller than the 24dp Material default, and onSurfaceVariant keeps the row's menu
     * icon muted next to its text.
     */
    internal val fileRowMenuIcon: @Composable () -> Unit = @Composable { Icon(imageVector = Icons.Filled.MoreVert, contentDescription = "操作", modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant) }

    /**
     * A back icon with a contentDescription is announced by accessibility services. Icons below
     * with a null contentDescription sit beside a text label and are not announced separately.
     */
    internal val homeBackIcon: @Composable () -> Unit = @Composable { Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }

    internal val experimentsTabText: @Composable () -> Unit = @Composable { Text(text = "实验") }

    internal val allFilesTabText: @Composable () -> Unit = @Composable { Text(text = "全部文件") }

    internal val newExpText: @Composable () -> Unit = @Composable { Text(text = "新建实验") }

    internal val newExpAddIcon: @Composable () -> Unit = @Composable { Icon(imageVector = Icons.Filled.Add, contentDescription = null) }

    internal val searchPlaceholderText: @Composable () -> Unit = @Composable { Text(text = "搜索主题、子实验、文件说明") }

    internal val searchIcon: @Composable () -> Unit = @Composable { Icon(imageVector = Icons.Outlined.Search, contentDescription = null) }

    /**
     * One of a pair of filter chips, with allMembersChipText as the other: the user's own records
     * versus every member's.
     */
    internal val mineChipText: @Composable () -> Unit = @Composable { Text(text = "我的") }

    internal val allMembersChipText: @Composable () -> Unit = @Composable { Text(text = "全部成员") }

    /**
     * Used as a lazy list item while data loads. The Box spans the full width with 40.dp padding,
     * and Modifier.align(Alignment.Center) centers the spinner even though the Box's
     * contentAlignment is TopStart.
     */
    internal val loadingItem: @Composable (LazyItemScope.() -> Unit) = @Composable {
        Box(modifier = Modifier
            .fillMaxWidth()
            .padding(40.dp), contentAlignment = Alignment.TopStart) { CircularProgressIndicator(modifier = Modifier.align(Alignment.Center)) }
    }

    /**
     * Placeholder item when the list has no experiments. The second string walks through the
     * steps: create an experiment, add a sub-experiment, then photograph or upload records and
     * write a note for each photo.
     */
    internal val noExpsHint: @Composable (LazyItemScope.() -> Unit) = @Composable { EmptyHint("开始记录你的第一个实验", "新建实验 → 添加子实验 → 拍照或上传实验记录，并为每张照片写下说明") }

    internal val allExpsChipText: @Composable () -> Unit = @Composable { Text(text = "全部实验") }

    /**
     * RowScope content for a button: a 16.dp icon, a 4.dp gap, then the label, laid out left to
     * right by the row.
     */
    internal val galleryButtonContent: @Composable (RowScope.() -> Unit) = @Composable {
        Icon(imageVector = Icons.Outlined.Collections, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(modifier = Modifier.width(4.dp))
        Text(text = "画廊浏览")
    }

    internal val pickDateIcon: @Composable () -> Unit = @Composable { Icon(imageVector = Icons.Outlined.CalendarMonth, contentDescription = "选择日期") }

    /**
     * The RowScope receiver matches the content parameter of Material3 buttons, so these texts
     * plug straight into dialog confirm and dismiss buttons.
     */
    internal val datePickerCancelText: @Composable (RowScope.() -> Unit) = @Composable { Text(text = "取消") }

    internal val expTitleLabel: @Composable () -> Unit = @Composable { Text(text = "实验主题") }

    internal val expSummaryLabel: @Composable () -> Unit = @Composable { Text(text = "内容简述（支持 Markdown）") }

    internal val expDialogCancelText: @Composable (RowScope.() -> Unit) = @Composable { Text(text = "取消") }

    internal val subNameLabel: @Composable () -> Unit = @Composable { Text(text = "子实验名称") }

    internal val subNoteLabel: @Composable () -> Unit = @Composable { Text(text = "说明（可选，Markdown）") }

    internal val dialogSaveText: @Composable (RowScope.() -> Unit) = @Composable { Text(text = "保存") }

    internal val subDialogCancelText: @Composable (RowScope.() -> Unit) = @Composable { Text(text = "取消") }

    internal val shareDialogTitle: @Composable () -> Unit = @Composable { Text(text = "分享给成员") }

    internal val memberFilterLabel: @Composable () -> Unit = @Composable { Text(text = "筛选成员") }

    /**
     * Shares the Close icon with stagedRemoveIcon. This one is described as cancel and keeps the
     * default size, while the other is described as remove and is drawn at 18.dp.
     */
    internal val stagedCloseIcon: @Composable () -> Unit = @Composable { Icon(imageVector = Icons.Filled.Close, contentDescription = "取消") }

    internal val stagedUploadText: @Composable (RowScope.() -> Unit) = @Composable { Text(text = "上传") }

    internal val stagedRemoveIcon: @Composable () -> Unit = @Composable { Icon(imageVector = Icons.Filled.Close, contentDescription = "移除", modifier = Modifier.size(18.dp)) }

    internal val expBackIcon: @Composable () -> Unit = @Composable { Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }

    internal val galleryIcon: @Composable () -> Unit = @Composable { Icon(imageVector = Icons.Outlined.Collections, contentDescription = "画廊") }

    /**
     * Passed positionally: the second argument is the contentDescription, so the overflow icon is
     * announced as "more".
     */
    internal val expMoreIcon: @Composable () -> Unit = @Composable { Icon(Icons.Filled.MoreVert, "更多") }

    internal val editExpText: @Composable () -> Unit = @Composable { Text(text = "编辑实验") }

    internal val editExpIcon: @Composable () -> Unit = @Composable { Icon(imageVector = Icons.Outlined.Edit, contentDescription = null) }

    internal val newSubText: @Composable () -> Unit = @Composable { Text(text = "新建子实验") }

    internal val newSubIcon: @Composable () -> Unit = @Composable { Icon(imageVector = Icons.Outlined.CreateNewFolder, contentDescription = null) }

    /**
     * Destructive entries use colorScheme.error on both the text and the icon, so they stand apart
     * from the other menu items.
     */
    internal val deleteExpText: @Composable () -> Unit = @Composable { Text(text = "删除整个实验", color = MaterialTheme.colorScheme.error) }

    internal val deleteExpIcon: @Composable () -> Unit = @Composable { Icon(imageVector = Icons.Outlined.Delete, contentDescription = null, tint = MaterialTheme.colorScheme.error) }

    /**
     * Same icon, gap and text layout as galleryButtonContent, but with the Add icon.
     */
    internal val newSubButtonContent: @Composable (RowScope.() -> Unit) = @Composable {
        Icon(imageVector = Icons.Filled.Add, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(modifier = Modifier.width(4.dp))
        Text(text = "新建子实验")
    }

    /**
     * Placeholder item shown when an experiment has no sub-experiments yet. It tells the user to
     * create one before photographing or uploading.
     */
    internal val noSubsHint: @Composable (LazyItemScope.() -> Unit) = @Composable { EmptyHint("还没有子实验", "先新建子实验，再拍照或上传实验记录") }

    /**
     * The second positional argument is the contentDescription. LR_TEAL replaces the default
     * content color as the tint.
     */
    internal val uploadIcon: @Composable () -> Unit = @Composable { Icon(Icons.Outlined.AddPhotoAlternate, "上传", tint = LR_TEAL) }

    internal val takePhotoText: @Composable () -> Unit = @Composable { Text(text = "拍照") }

    internal val takePhotoIcon: @Composable () -> Unit = @Composable { Icon(imageVector = Icons.Outlined.PhotoCamera, contentDescription = null) }

    internal val pickImagesText: @Composable () -> Unit = @Composable { Text(text = "从相册选择") }

    internal val pickImagesIcon: @Composable () -> Unit = @Composable { Icon(imageVector = Icons.Outlined.PhotoLibrary, contentDescription = null) }

    internal val pickDocsText: @Composable () -> Unit = @Composable { Text(text = "选择 PDF / Word") }

    internal val pickDocsIcon: @Composable () -> Unit = @Composable { Icon(imageVector = Icons.Outlined.Description, contentDescription = null) }

    /**
     * Same icon and description as expMoreIcon.
     */
    internal val subMoreIcon: @Composable () -> Unit = @Composable { Icon(Icons.Filled.MoreVert, "更多") }

    internal val galleryMenuText: @Composable () -> Unit = @Composable { Text(text = "画廊浏览") }

    internal val shareMenuText: @Composable () -> Unit = @Composable { Text(text = "分享给成员") }

    internal val editSubText: @Composable () -> Unit = @Composable { Text(text = "编辑子实验") }

    internal val deleteSubText: @Composable () -> Unit = @Composable { Text(text = "删除子实验", color = MaterialTheme.colorScheme.error) }

    internal val fileMenuCloseText: @Composable (RowScope.() -> Unit) = @Composable { Text(text = "关闭") }

    /**
     * Uses the error color like the other delete labels, marking the confirm action as
     * destructive.
     */
    internal val deleteText: @Composable (RowScope.() -> Unit) = @Composable { Text(text = "删除", color = MaterialTheme.colorScheme.error) }

    internal val confirmDeleteCancelText: @Composable (RowScope.() -> Unit) = @Composable { Text(text = "取消") }

    internal val confirmDeleteTitle: @Composable () -> Unit = @Composable { Text(text = "确认删除") }

    internal val captionSaveText: @Composable (RowScope.() -> Unit) = @Composable { Text(text = "保存") }

    internal val captionCancelText: @Composable (RowScope.() -> Unit) = @Composable { Text(text = "取消") }

    internal val editCaptionTitle: @Composable () -> Unit = @Composable { Text(text = "编辑说明") }

    /**
     * Back icon for the PDF screen, identical to homeBackIcon and expBackIcon.
     */
    internal val pdfBackIcon: @Composable () -> Unit = @Composable { Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
}
