/*
 * Renders one attached reply image as a thumbnail with a small close badge in its top-right
 * corner. Each call reads the path at the given index of items. It resolves that path through repo
 * when one is present and shows it as a 64 dp cropped, rounded square over the chip colour. The
 * badge's click handler is built from the caller-owned images list and that path.
 */
package cn.belmedex.mtclab.ui.screens.bbs

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import cn.belmedex.mtclab.bbs.BbsRepository
import coil.compose.AsyncImage

internal class ReplyImageItem(
    private val items: List<String>,
    private val repo: BbsRepository?,
    private val colors: BbsColors,
    private val images: SnapshotStateList<String>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items; an out-of-range index throws.
        val rel = items[index]
        Box {
            // With no repo, or if abs yields null, the raw path is loaded as is.
            AsyncImage(
                model = repo?.abs(rel) ?: rel,
                contentDescription = null,
                modifier = Modifier.size(64.dp).clip(RoundedCornerShape(8.dp)).background(colors.chip),
                contentScale = ContentScale.Crop,
            )
            // Keyed on rel, so the handler is rebuilt only when this slot shows a different path.
            val onRemove = remember(rel) { RemoveImageClick(images, rel) }
            // The translucent black circle is drawn after the image in the Box, so it sits on top
            // and takes the taps.
            Box(
                Modifier.align(Alignment.TopEnd).padding(2.dp).size(18.dp)
                    .clip(CircleShape).background(Color(0x99000000)).clickable(onClick = onRemove),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.Close, "移除", Modifier.size(12.dp), tint = Color.White)
            }
        }
    }
}
