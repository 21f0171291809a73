/*
 * Renders one background layer, chosen by the variant of the given DrawBoxBackground. It is an
 * extension on BoxScope so that a caller-supplied composable background runs in the same scope as
 * its parent Box. The modifier goes to the colour, image and checkerboard variants; the composable
 * slot and the empty case ignore it.
 */
package uk.mellavio.drawbox.box

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.unit.dp
import uk.mellavio.drawbox.controller.DrawBoxBackground

/**
 * Draws the appropriate background layer for the current [DrawBoxBackground] state.
 *
 * Each variant renders differently:
 *
 * - [ColourBackground][DrawBoxBackground.ColourBackground] — a solid-colour [Box] with [alpha].
 * - [ImageBackground][DrawBoxBackground.ImageBackground] — an [Image] composable.
 * - [ComposableBackground][DrawBoxBackground.ComposableBackground] — a
 *   caller-supplied [@Composable BoxScope][DrawBoxBackground.ComposableBackground.content] slot.
 * - [TransparentBackground][DrawBoxBackground.TransparentBackground] — a checkerboard
 *   pattern that makes transparency visible.
 * - [NoBackground][DrawBoxBackground.NoBackground] — nothing is drawn.
 *
 * @param background The [DrawBoxBackground] to render.
 * @param modifier   The [Modifier] applied to the background content.
 */
@Composable
fun BoxScope.DrawBoxBackground(
    background: DrawBoxBackground,
    modifier: Modifier,
) {
    when (background) {
        is DrawBoxBackground.ColourBackground -> {
            // alpha comes before background in the chain, so the colour fill is drawn inside the
            // faded layer.
            Box(
                modifier = modifier
                    .alpha(background.alpha)
                    .background(background.color),
            )
        }
        is DrawBoxBackground.ImageBackground -> {
            // A null contentDescription marks the image as decorative for accessibility services.
            Image(
                bitmap         = background.bitmap,
                contentDescription = null,
                modifier        = modifier,
                alpha           = background.alpha,
            )
        }
        is DrawBoxBackground.ComposableBackground -> {
            // The slot receives this BoxScope, so it can use align and matchParentSize, but the
            // modifier parameter is not applied to it.
            background.content(this)
        }
        is DrawBoxBackground.TransparentBackground -> {
            Box(
                modifier = modifier.drawWithCache {
                    // drawWithCache reruns this block only when the size changes, so the cell size
                    // and the counts are not recomputed on every draw.
                    val cellSizePx = 12.dp.toPx()
                    // The +1 covers a partial edge cell. For example, a 100px width with 12px
                    // cells gives 8+1=9. The inclusive loop then draws 10 columns, reaching 120px.
                    val cols       = (size.width  / cellSizePx).toInt() + 1
                    val rows       = (size.height / cellSizePx).toInt() + 1

                    onDrawBehind {
                        // Clipping trims the cells that extend past the bounds.
                        clipRect {
                            for (row in 0..rows) {
                                for (col in 0..cols) {
                                    // An even row+col sum gives alternating cells, and the
                                    // top-left cell is light grey.
                                    val isDark = (row + col) % 2 == 0
                                    drawRect(
                                        color   = if (isDark) Color.LightGray else Color.White,
                                        topLeft = Offset(col * cellSizePx, row * cellSizePx),
                                        size    = Size(cellSizePx, cellSizePx)
                                    )
                                }
                            }
                        }
                    }
                }
            )
        }
        is DrawBoxBackground.NoBackground -> Unit
    }
}
