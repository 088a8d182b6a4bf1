/*
 * Clips a component to one frame of a Morph. createOutline asks the morph for its path at the
 * fixed progress, scales it to the component's width and height, and wraps the result as a generic
 * outline.
 */
package cn.belmedex.mtclab.ui.theme.skin

import androidx.compose.material3.toPath
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.graphics.shapes.Morph

/**
 * 按 [progress]（0f~1f）取 [morph] 的形变轮廓并缩放到组件尺寸的 [Shape]。
 * 可用于 `Modifier.clip` 等只接受 [Shape] 的场合。
 */
class MorphShape(
    private val morph: Morph,
    private val progress: Float,
) : Shape {
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density,
    ): Outline {
        val androidPath = morph.toPath(progress, Path())
        // Scaling multiplies each coordinate by the size, so a point at (0.5, 1) lands at (50, 80)
        // on a 100×80 component; only a shape lying within 0..1 exactly fills the bounds.
        androidPath.transform(
            Matrix().apply { scale(size.width, size.height) },
        )
        return Outline.Generic(androidPath)
    }
}
