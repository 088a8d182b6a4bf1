package cn.belmedex.mtclab.ui.screens.bbs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Biotech
import androidx.compose.material.icons.outlined.Code
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.FolderZip
import androidx.compose.material.icons.outlined.InsertDriveFile
import androidx.compose.material.icons.outlined.OpenInNew
import androidx.compose.material.icons.outlined.PictureAsPdf
import androidx.compose.material.icons.outlined.Slideshow
import androidx.compose.material.icons.outlined.TableChart
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

// Icon and tint for an attachment, chosen by its file extension.
private fun fileIcon(name: String): Pair<ImageVector, Color> =
    when (name.substringAfterLast('.', "").lowercase(Locale.ROOT)) {
        "r", "md", "py", "txt", "json", "ipynb" -> Icons.Outlined.Code to Color(0xFF0E7490)
        "7z", "gz", "rar", "tgz", "zip" -> Icons.Outlined.FolderZip to Color(0xFF8E6CDB)
        "fa", "cif", "pdb", "sdf", "mol2", "fasta" -> Icons.Outlined.Biotech to Color(0xFF0D7377)
        "csv", "xls", "xlsx" -> Icons.Outlined.TableChart to Color(0xFF1E8E4F)
        "doc", "docx" -> Icons.Outlined.Description to Color(0xFF2B6CE6)
        "pdf" -> Icons.Outlined.PictureAsPdf to Color(0xFFE5484D)
        "ppt", "pptx" -> Icons.Outlined.Slideshow to Color(0xFFE5761F)
        else -> Icons.Outlined.InsertDriveFile to Color(0xFF6B7682)
    }

@Composable
fun AttachCard(
    name: String,
    size: String,
    icon: ImageVector? = null,
    onClick: () -> Unit,
) {
    val colors = bbsColors()
    // The extension after the last dot is lowercased with Locale.ROOT, so "Data.CSV" gets the
    // table icon. A name with no dot gets the generic file icon.
    val (defaultIcon, tint) = fileIcon(name)
    // Clipping comes before the border and background so both, and the click ripple, follow the
    // rounded corners. The click handler comes before the padding, so the padded edge is tappable
    // too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .border(1.dp, colors.line, RoundedCornerShape(10.dp))
            .background(colors.card)
            .clickable(onClick = onClick)
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(tint.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center
        ) {
            // An explicit icon replaces only the glyph; the tint and the tile background still
            // come from the file extension.
            Icon(icon ?: defaultIcon, contentDescription = null, modifier = Modifier.size(22.dp), tint = tint)
        }
        Spacer(Modifier.width(10.dp))
        // The weight gives the text column the remaining width, so a long name wraps to two lines
        // and then ellipsizes instead of pushing the trailing icon out of the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                name,
                color = colors.text,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // A blank size leaves out the second line entirely.
            if (size.isNotBlank()) {
                Text(size, color = colors.faint, fontSize = 12.sp)
            }
        }
        // Taps are handled by the whole row, not by this icon.
        Icon(
            Icons.Outlined.OpenInNew,
            contentDescription = "\u6253\u5f00",
            modifier = Modifier.size(18.dp),
            tint = colors.faint
        )
    }
}
