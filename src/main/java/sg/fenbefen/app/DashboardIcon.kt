/*
 * Draws a small vector icon on a 28dp Canvas, picking the shape by an exact match on the given
 * name and painting it in the given tint. The name also becomes the accessibility content
 * description. Each coordinate is a grid unit times one scale factor, so shapes fit the smaller
 * canvas side. Unrecognised names get a rounded box with a tail and three dots.
 */
package sg.fenbefen.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
fun DashboardIcon(name: String, tint: Color, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier.size(28.dp).semantics { contentDescription = name }) {
        // Icons are laid out on a 24x24 grid scaled to the canvas.
        val s = size.minDimension / 24f
        fun p(x: Float, y: Float) = Offset(x * s, y * s)
        // Stroke width scales with s so outlines keep their proportion at any size; the Search and
        // Bell shapes share it.
        val stroke = Stroke(1.8f * s, cap = StrokeCap.Round, join = StrokeJoin.Round)
        // Matching is case-sensitive, so any other string, including an empty one, draws the
        // fallback shape.
        when (name) {
            "Home" -> {
                val path = Path().apply {
                    // A single closed outline from the left eave over the peak at 12,3, with a
                    // notch between x 9 and 15 up to y 14 for the door.
                    moveTo(3f * s, 11f * s); lineTo(12f * s, 3f * s); lineTo(21f * s, 11f * s)
                    lineTo(20f * s, 11f * s); lineTo(20f * s, 21f * s); lineTo(15f * s, 21f * s)
                    lineTo(15f * s, 14f * s); lineTo(9f * s, 14f * s); lineTo(9f * s, 21f * s)
                    lineTo(4f * s, 21f * s); lineTo(4f * s, 11f * s); close()
                }
                drawPath(path, tint)
            }
            "Search" -> {
                drawCircle(tint, 6.5f * s, p(10f, 10f), style = stroke)
                // The handle starts at 15,15, just past the lens edge, which reaches about 14.6 on
                // the diagonal (10 + 6.5/√2).
                drawLine(tint, p(15f, 15f), p(21f, 21f), 2f * s, cap = StrokeCap.Round)
            }
            "Me" -> {
                drawCircle(tint, 4f * s, p(12f, 7f))
                drawRoundRect(tint, p(4f, 13f), Size(16f * s, 9f * s), CornerRadius(5f * s))
            }
            "Add" -> {
                drawLine(tint, p(12f, 3f), p(12f, 21f), 2.4f * s, cap = StrokeCap.Round)
                drawLine(tint, p(3f, 12f), p(21f, 12f), 2.4f * s, cap = StrokeCap.Round)
            }
            "Bell" -> {
                val path = Path().apply {
                    moveTo(5f * s, 17f * s); lineTo(6f * s, 14f * s); lineTo(6f * s, 9f * s); cubicTo(6f * s, 1f * s, 18f * s, 1f * s, 18f * s, 9f * s); lineTo(18f * s, 14f * s); lineTo(20f * s, 17f * s); close()
                }
                drawPath(path, tint, style = stroke)
                // A 0 to 180 degree sweep traces the lower half of a 4x3 oval below the bell body,
                // left open because useCenter is false.
                drawArc(tint, 0f, 180f, false, p(10f, 18f), Size(4f * s, 3f * s), style = stroke)
            }
            else -> {
                drawRoundRect(tint, p(2f, 3f), Size(20f * s, 15f * s), CornerRadius(6f * s))
                val tail = Path().apply { moveTo(6f * s, 15f * s); lineTo(4f * s, 22f * s); lineTo(12f * s, 17f * s); close() }
                drawPath(tail, tint)
                // The dots are always white over the tint, centred at y 10 within the box spanning
                // y 3 to 18.
                listOf(7f, 12f, 17f).forEach { drawCircle(Color.White, 1.1f * s, p(it, 10f)) }
            }
        }
    }
}
