/*
 * Renders a PDF as a vertical lazy list of pages, each sized from the page's aspect ratio, showing
 * a bitmap rendered at a quantized width with annotations drawn over it. A pointer handler on the
 * outer container watches every gesture; once two or more fingers are down, it turns the pinch
 * into a zoom value sent through onZoom, and the caller must pass that value back as zoom for the
 * layout to change. Each page then splits single-finger input by tool: read and note tools take
 * taps, which either hit-test annotations or place a note point, and all other tools take drags
 * that become normalized boxes sent to onBox. Page numbers sent out and used to group annotations
 * are one-based, while list indices are zero-based.
 */
package cn.belmedex.mtclab.wenxian

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.graphics.Path
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

// =====================================================
//  PDF 渲染视图(按需渲染 + 标记绘制 + 拖框 + 捏合缩放)
//  - LazyColumn 按页懒加载,每页宽高比取自 doc.ratios
//  - 分辨率桶量化渲染(160px 一档)
//  - 拖框:拖手势映射为归一化坐标,交给 onBox。
//  - 捏合缩放:两指全过程 Initial 通道嗅探,≥2 指时消费事件并上报 zoom(夹紧 1×~4×);
//  - 单指意图(点批注/拖框/读页)沿用 detectTapGestures/detectDragGestures,
//    zoom>1 时加水平滚动(超出页宽可横向查看)。
// =====================================================
@Composable
fun WxPdfPages(
    doc: WxPdfDoc,
    anns: List<WxAnn>,
    tool: WxTool,
    listState: LazyListState,
    zoom: Float,
    onZoom: (Float) -> Unit,
    onAnnTap: (WxAnn) -> Unit,
    onBox: (page: Int, box: FloatArray) -> Unit,
    flash: Int?,
    modifier: Modifier = Modifier,
) {
    // Annotations are grouped by their one-based page number, and the grouping is recomputed only
    // when anns changes.
    val byPage = remember(anns) { anns.groupBy { it.page } }
    val hScroll = rememberScrollState()
    val density = LocalDensity.current
    // The pointerInput below is keyed on Unit and is never restarted, so it reads the latest zoom
    // and callback through these wrappers instead of the values captured at first composition.
    val zoomNow by rememberUpdatedState(zoom)
    val onZoomNow by rememberUpdatedState(onZoom)
    BoxWithConstraints(
        modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f))
            // 捏合缩放:监听两指过程;初始 pass 先嗅探,不抢单指拖框/点按
            .pointerInput(Unit) {
                awaitEachGesture {
                    // The gesture starts tracking even if a child has already consumed the down
                    // event, so the page tap and drag handlers cannot block pinch detection.
                    awaitFirstDown(requireUnconsumed = false)
                    // Each event's factor is multiplied onto a running scale seeded from the zoom
                    // at gesture start; zoom 1.5 followed by factors 1.2 and 1.1 reports 1.8 and
                    // then 1.98.
                    var scale = zoomNow
                    do {
                        // The Initial pass reaches this parent before its children, so the
                        // two-finger events consumed here are not seen as drags by the page
                        // detectors.
                        val ev = awaitPointerEvent(PointerEventPass.Initial)
                        // Single-finger events are left unconsumed and flow on to the page
                        // handlers; the loop ends once every pointer is lifted.
                        if (ev.changes.count { it.pressed } >= 2) {
                            val c = ev.calculateZoom()
                            if (c != 1f) {
                                // The scale is clamped to 1 through 4; 3.5 times 1.3 gives 4.55,
                                // which becomes 4.
                                scale = (scale * c).coerceIn(1f, 4f)
                                onZoomNow(scale)
                                ev.changes.forEach { it.consume() }
                            }
                        }
                    } while (ev.changes.any { it.pressed })
                }
            },
    ) {
        // Page width is the viewport width times zoom, so a 400dp viewport at zoom 2 gives 800dp
        // pages, and the horizontal scroll below covers the overflow once zoom exceeds 1.01.
        val pageW = maxWidth * zoom
        // The pixel width is capped at 2600, divided by 160, rounded, raised to at least 2, then
        // multiplied by 160; 1000px becomes 960, 200px becomes 320, and 3000px becomes 2560. Small
        // zoom steps that land in the same bucket leave the render key unchanged.
        val bucket = with(density) { (pageW.toPx().coerceAtMost(2600f) / 160f).roundToInt().coerceAtLeast(2) * 160 }
        // 放大后页宽可能超视口:外层水平滚动,可横向看全
        Box(
            Modifier
                .fillMaxSize()
                .horizontalScroll(hScroll, enabled = zoom > 1.01f)
        ) {
            // The column is given the page width explicitly, so it can be wider than the viewport
            // inside the horizontal scroll.
            LazyColumn(
                state = listState,
                modifier = Modifier.width(pageW).fillMaxHeight(),
                contentPadding = PaddingValues(vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                userScrollEnabled = tool == WxTool.READ, // 标注工具时禁滚,免得和拖框打架
            ) {
                // Items are keyed by zero-based index, and their annotations are looked up with i
                // + 1 to match the one-based grouping.
                itemsIndexed(List(doc.count) { it }, key = { _, p -> p }) { _, i ->
                    WxPage(doc, i, pageW, bucket, byPage[i + 1].orEmpty(), tool, onAnnTap, onBox, flash)
                }
            }
        }
    }
}

/**
 * Draws one page in a white box pageW wide and pageW times ratio tall. It shows any cached bitmap
 * first and then the render for the current bucket, handles taps or drags according to the tool,
 * and overlays annotations and the in-progress drag rectangle.
 */
@Composable
private fun WxPage(
    doc: WxPdfDoc,
    index: Int,
    pageW: Dp,
    bucket: Int,
    anns: List<WxAnn>,
    tool: WxTool,
    onAnnTap: (WxAnn) -> Unit,
    onBox: (Int, FloatArray) -> Unit,
    flash: Int?,
) {
    // ratio is height over width, and index must be valid for doc.ratios.
    val ratio = doc.ratios[index]
    // 先用缓存位图,再按分辨率桶渲染
    val bmp = remember(index) { mutableStateOf(doc.anyCached(index)) }
    // Rendering reruns when bucket changes; a null result keeps whatever bitmap was shown before.
    LaunchedEffect(index, bucket) {
        doc.render(index, bucket)?.let { bmp.value = it }
    }
    // 拖选中途的起止点(像素坐标)
    val drag = remember { mutableStateOf<Pair<Offset, Offset>?>(null) }
    // pointerInput is keyed on tool alone, so when anns changes the running tap handler keeps its
    // coroutine and reads the newest list through annsNow.
    val toolNow by rememberUpdatedState(tool)
    val annsNow by rememberUpdatedState(anns)
    Box(
        Modifier
            .width(pageW)
            .height(pageW * ratio)
            .background(Color.White)
            .pointerInput(tool) {
                // The branch is chosen each time the block restarts on a new tool value.
                if (tool == WxTool.READ || tool == WxTool.NOTE) {
                    // Tap offsets are divided by the pixel size to give page fractions from 0 to
                    // 1.
                    detectTapGestures { off ->
                        val fx = off.x / size.width; val fy = off.y / size.height
                        if (toolNow == WxTool.NOTE) {
                            // A note is reported as a zero-size box; a tap at (300, 450) on a 600
                            // by 900 page sends [0.5, 0.5, 0, 0].
                            onBox(index + 1, floatArrayOf(fx, fy, 0f, 0f))
                            return@detectTapGestures
                        }
                        // 命中已有批注就要弹它(摘录可加框子叠在已有高亮上)
                        val eps = 12f / size.width
                        // An annotation is hit if the tap lies in an expanded box, or within 0.03
                        // of an ink point on both axes. The hit with the smallest total box area
                        // wins, so an annotation with no boxes sums to 0 and is chosen over any
                        // boxed one.
                        val hit = annsNow.filter { a ->
                            a.boxes().any { b ->
                                fx >= b[0] - eps && fx <= b[0] + max(b[2], eps) + eps &&
                                    fy >= b[1] - eps && fy <= b[1] + max(b[3], eps) + eps
                            } || a.inkPoints().any { st ->
                                st.any { (px, py) -> kotlin.math.abs(px - fx) < 0.03f && kotlin.math.abs(py - fy) < 0.03f }
                            }
                        }
                        // 直接框住该批注的框优先,避免大下划线把整块都吃掉
                        hit.minByOrNull { a -> a.boxes().sumOf { (it[2] * it[3]).toDouble() } }
                            ?.let(onAnnTap)
                    }
                } else {
                    // 拖框标注
                    detectDragGestures(
                        onDragStart = { off -> drag.value = off to off },
                        onDragEnd = {
                            drag.value?.let { (s, t) ->
                                val x0 = (min(s.x, t.x) / size.width).coerceIn(0f, 1f)
                                // Coordinates are clamped, so a drag that runs past the page edge
                                // still yields a box inside the page.
                                val y0 = (min(s.y, t.y) / size.height).coerceIn(0f, 1f)
                                val x1 = (max(s.x, t.x) / size.width).coerceIn(0f, 1f)
                                val y1 = (max(s.y, t.y) / size.height).coerceIn(0f, 1f)
                                // 太小的框视为误触
                                if (x1 - x0 > 0.01f && y1 - y0 > 0.004f) {
                                    // The box is [left, top, width, height] in fractions and is
                                    // sent only if wider than 1% and taller than 0.4%; a drag from
                                    // (60, 90) to (300, 180) on 600 by 900 sends [0.1, 0.1, 0.4,
                                    // 0.1].
                                    onBox(index + 1, floatArrayOf(x0, y0, x1 - x0, y1 - y0))
                                }
                            }
                            drag.value = null
                        },
                        onDragCancel = { drag.value = null },
                        onDrag = { change, _ ->
                            drag.value = drag.value?.let { it.first to change.position }
                        },
                    )
                }
            },
    ) {
        // While no bitmap is available, a page-number placeholder is shown instead.
        val cur = bmp.value
        if (cur == null) {
            Text(
                "第 ${index + 1} 页",
                modifier = Modifier.align(Alignment.Center),
                color = Color.Gray, fontSize = 13.sp,
            )
        } else {
            // FillBounds stretches the bucket-width bitmap to the box, so the shape comes from
            // ratio rather than from the bitmap.
            Image(
                bitmap = cur.asImageBitmap(),
                contentDescription = "第 ${index + 1} 页",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.FillBounds,
            )
        }
        // 标记 + 拖选矩形叠层
        Canvas(Modifier.fillMaxSize()) {
            // w and h are in pixels, and each normalized box value is multiplied by them.
            val w = size.width; val h = size.height
            anns.forEach { a ->
                val c = Color(wxColor(a.color))
                // A matching flash id makes highlights more opaque and rect strokes thicker; the
                // other kinds draw the same either way.
                val selected = flash != null && a.id == flash
                // A kind not listed here draws nothing, though it can still get the comment dot.
                when (a.kind) {
                    "highlight" -> a.boxes().forEach { b ->
                            drawRect(c.copy(alpha = if (selected) 0.55f else 0.32f),
                                Offset(b[0] * w, b[1] * h), Size(b[2] * w, b[3] * h))
                        }
                    "underline" -> a.boxes().forEach { b ->
                            drawLine(c, Offset(b[0] * w, (b[1] + b[3]) * h),
                                Offset((b[0] + b[2]) * w, (b[1] + b[3]) * h), 2.dp.toPx())
                        }
                    "strike" -> a.boxes().forEach { b ->
                            val y = (b[1] + b[3] / 2) * h
                            // A strike runs through the box's vertical center, while an underline
                            // runs along its bottom edge.
                            drawLine(c, Offset(b[0] * w, y), Offset((b[0] + b[2]) * w, y), 2.dp.toPx())
                        }
                    "rect" -> a.boxes().forEach { b ->
                            // 矩形框:淡色填充 + 描边
                            drawRect(c.copy(alpha = 0.08f), Offset(b[0] * w, b[1] * h), Size(b[2] * w, b[3] * h))
                            // The stroke is drawn after the faint fill, with a width of 3dp when
                            // selected and 1.6dp otherwise.
                            drawRect(c, Offset(b[0] * w, b[1] * h), Size(b[2] * w, b[3] * h),
                                style = Stroke(if (selected) 3.dp.toPx() else 1.6.dp.toPx()))
                        }
                    "ink" -> a.inkPoints().forEach { st ->
                            if (st.size > 1) {
                                // Strokes with fewer than two points are skipped; the remaining
                                // points are joined in order by straight segments.
                                val path = Path().apply {
                                    moveTo(st[0].first * w, st[0].second * h)
                                    st.drop(1).forEach { (px, py) -> lineTo(px * w, py * h) }
                                }
                                drawPath(path, c, style = Stroke(2.dp.toPx()))
                            }
                        }
                    "note" -> a.boxes().firstOrNull()?.let { b ->
                        val r = 9.dp.toPx()
                        // Only the first box is used: a 9dp circle whose bounding square starts at
                        // the box origin, with a white center dot.
                        val cc = Offset(b[0] * w + r, b[1] * h + r)
                        drawCircle(c, r, cc)
                        drawCircle(Color.White, r * 0.38f, cc)
                    }
                }
                // 备注角标:有备注的标注画一个小圆点
                // 角标紧贴末框右上角外侧(夹到页宽内防出屏)
                if (a.kind != "note" && !a.comment.isNullOrBlank()) {
                    // The dot sits 4dp right of the last box's top-right corner and is clamped to
                    // 4dp inside the right edge; notes are excluded because they have their own
                    // marker.
                    a.boxes().lastOrNull()?.let { ab ->
                        val r = 3.5.dp.toPx()
                        val cx = min((ab[0] + ab[2]) * w + 4.dp.toPx(), w - 4.dp.toPx())
                        drawCircle(c, r, Offset(cx, ab[1] * h))
                    }
                }
            }
            // The drag rectangle stays in pixel coordinates, and min and abs normalize it so it
            // draws correctly whichever direction the drag runs.
            drag.value?.let { (s, t) ->
                val x = minOf(s.x, t.x); val y = minOf(s.y, t.y)
                val ww = kotlin.math.abs(s.x - t.x); val hh = kotlin.math.abs(s.y - t.y)
                drawRect(Color(0xFF2457C5).copy(alpha = 0.12f), Offset(x, y), Size(ww, hh))
                drawRect(Color(0xFF2457C5), Offset(x, y), Size(ww, hh), style = Stroke(1.5.dp.toPx()))
            }
        }
    }
}
