package uk.mellavio.drawbox.model

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.PointMode
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.IntOffset
import uk.mellavio.drawbox.controller.getPixelArray
import kotlin.math.cos
import kotlin.math.sin

/**
 * Each action keeps its drawn points and the point the next stroke continues from.
 */
sealed interface DrawAction {
    val points: List<Any>
    val finalPoint: Offset?

    data class Path(
        override val points: List<Pair<Offset, Offset>>,
        val paint: Paint
    ) : DrawAction {
        override val finalPoint: Offset?
            get() = points.lastOrNull()?.second
    }

    data class Spray(
        val path: List<Pair<Offset, Offset>>,
        val paint: Paint
    ) : DrawAction {
        override val points: List<Offset>

        /**
         * Spray points are random and fixed at construction; copy() reruns this and gets new
         * points, while equals() compares only path and paint.
         */
        init {
            val drawnPoints = path.map { it.first }
            // Points per path sample are half the stroke width, truncated; a width of 10 gives 5,
            // and any width below 2 gives none.
            val density = (paint.strokeWidth / 2).toInt()
            val sprayPoints = mutableListOf<Offset>()

            drawnPoints.forEach {
                val x = it.x
                val y = it.y
                repeat(density)
                {
                    val angle = (0..360).random() * (Math.PI / 180)
                    // Each dot lands between 0 and the full stroke width from the sample point.
                    val distance = (0..100).random() / 100f * paint.strokeWidth
                    val dX = x + (cos(angle) * distance).toFloat()
                    val dY = y + (sin(angle) * distance).toFloat()

                    sprayPoints.add(Offset(dX, dY))
                }
            }

            points = sprayPoints
        }

        override val finalPoint: Offset?
            get() = path.lastOrNull()?.second
    }

    data class Shape(
        val start: Offset,
        val end: Offset,
        val shapeType: CanvasTool,
        val paint: Paint
    ) : DrawAction {
        override val points: List<Offset> = listOf(start, end)

        /**
         * A shape continues from its start, not its end.
         */
        override val finalPoint: Offset
            get() = start
    }

    data class Fill(
        override val points: MutableList<Offset>,
        val origin: Offset,
        val color: Color,
    ) : DrawAction {
        override val finalPoint: Offset
            get() = origin

        companion object {
            fun create(bitmap: ImageBitmap, startOffset: Offset, targetColor: Color): Fill? {
                // clamp to bitmap bounds
                val x = startOffset.x.toInt().coerceIn(0, bitmap.width - 1)
                val y = startOffset.y.toInt().coerceIn(0, bitmap.height - 1)

                // get the bitmap's pixels
                // note: The top-left pixel is (0, 0) and pixel (x, y) is stored at array index [x + y * width]
                val pixels = bitmap.getPixelArray()
                // With a width of 100, pixel (3, 2) is at index 203.
                val startColor = pixels[x + y * bitmap.width] // 32-bit ARGB color data

                // trivial reject
                if (startColor == targetColor.toArgb()) return null

                val affectedPoints = mutableListOf<Offset>()
                val frontier = ArrayDeque<IntOffset>()
                frontier.add(IntOffset(x, y))

                // Neighbours are queued without checking, so one pixel can be queued more than
                // once; this marks the ones already handled.
                val processed = BooleanArray(bitmap.width * bitmap.height)

                // iterative flood fill using IntOffset for coordinates
                while (frontier.isNotEmpty()) {
                    val (x, y) = frontier.removeFirst()
                    // check if x and y within range
                    if (x !in 0..<bitmap.width || y !in 0..<bitmap.height) continue

                    // compute array index
                    val index = x + y * bitmap.width
                    if (processed[index]) continue

                    // check this pixel
                    if (pixels[index] != startColor) continue

                    // if passed the tests, add this pixel to the list and
                    // add neighbouring points to the frontier
                    processed[index] = true
                    affectedPoints.add(Offset(x.toFloat(), y.toFloat()))
                    frontier.add(IntOffset(x + 1, y))
                    frontier.add(IntOffset(x - 1, y))
                    frontier.add(IntOffset(x, y + 1))
                    frontier.add(IntOffset(x, y - 1))
                }

                // The origin is the unclamped offset that was passed in.
                return Fill(affectedPoints, startOffset, targetColor)
            }
        }
    }
}

/**
 * Draws the action onto [canvas]: a path's segments and a shape with the action's paint, a spray's
 * points as small dots of its colour, and a fill's points as one pixel each.
 */
fun DrawAction.applyTo(canvas: Canvas) {
    when (this) {
        is DrawAction.Path -> points.forEach { (from, to) -> canvas.drawLine(from, to, paint) }
        is DrawAction.Spray -> {
            val dot = Paint().apply { color = paint.color }
            points.forEach { canvas.drawCircle(it, 1f, dot) }
        }
        is DrawAction.Shape -> when (shapeType) {
            CanvasTool.SHAPE_RECT -> canvas.drawRect(Rect(start, end), paint)
            CanvasTool.SHAPE_CIRCLE -> canvas.drawCircle(start, (end - start).getDistance(), paint)
            else -> canvas.drawLine(start, end, paint)
        }
        is DrawAction.Fill -> {
            // A point is drawn as the 1x1 square around it, so each is moved to its pixel's centre.
            val pixel = Paint().apply {
                color = this@applyTo.color
                blendMode = BlendMode.Src
                isAntiAlias = false
                strokeWidth = 1f
            }
            canvas.drawPoints(PointMode.Points, points.map { it + Offset(0.5f, 0.5f) }, pixel)
        }
    }
}
