package cn.belmedex.mtclab.ui.screens.bbs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.belmedex.mtclab.bbs.BBlock

@Composable
private fun TableBlock(block: BBlock) {
    val c = bbsColors()
    val rows = block.rows.orEmpty()
    // A row with null cells counts as zero columns. The widest row sets the column count, and an
    // empty table renders nothing.
    val cols = rows.maxOfOrNull { it.c?.size ?: 0 } ?: 0
    if (cols == 0) return

    // 列宽由内容估算（按字符数放大，宽字符计 2）。
    val autoWidths = remember(block) {
        // Example: "abc" weighs 3, so 3*7+24 = 45 is raised to 72dp. Twenty wide characters weigh
        // 40, so 304 is capped at 220dp.
        List(cols) { ci ->
            val len = rows.maxOf { it.c?.getOrNull(ci)?.sumOf { s -> s.x.sumOf { ch -> if (ch > '\u2e80') 2 else 1 } } ?: 0 }
            (len * 7 + 24).coerceIn(72, 220).dp
        }
    }
    val tableShape = RoundedCornerShape(8.dp)
    BoxWithConstraints(
        Modifier
            .fillMaxWidth()
            .clip(tableShape)
            .border(1.dp, c.line, tableShape)
    ) {
        val totalAuto = autoWidths.fold(0.dp) { acc, w -> acc + w }
        val fill = maxWidth - 2.dp // 内容整表不够宽时，列按比例放大保证宽度拉满 (与边框内同宽)
        // Every column is at least 72dp, so totalAuto is never zero. Example: 300dp of columns in
        // a 600dp fill doubles each width.
        val widths = if (totalAuto < fill) autoWidths.map { it * (fill / totalAuto) } else autoWidths
        Column(Modifier.horizontalScroll(rememberScrollState())) {
            rows.forEachIndexed { ri, row ->
                Row(
                    Modifier.background(
                        when {
                            // Header rows keep the solid chip colour whatever their index. Other
                            // rows alternate stripes.
                            row.h -> c.chip
                            ri % 2 == 0 -> Color.Transparent
                            else -> c.chip.copy(alpha = 0.45f)
                        }
                    )
                ) {
                    for (ci in 0 until cols) {
                        // Rows shorter than cols get null cells, so every row keeps the same
                        // column grid.
                        val cell = row.c?.getOrNull(ci)
                        Box(Modifier.width(widths[ci]).padding(horizontal = 10.dp, vertical = 8.dp)) {
                            RichSpans(
                                cell,
                                TextStyle(
                                    color = c.text, fontSize = 14.sp, lineHeight = 20.sp,
                                    fontWeight = if (row.h) FontWeight.SemiBold else null
                                )
                            )
                        }
                    }
                }
                if (ri < rows.size - 1) {
                    // Sized to the summed column widths, so the divider spans the full scrolled
                    // row.
                    HorizontalDivider(Modifier.width(widths.fold(0.dp) { acc, w -> acc + w }), color = c.line)
                }
            }
        }
    }
}
