/*
 * Shows a drawing by copying the given bitmap onto a full-size, clipped canvas faded by
 * canvasOpacity, then drawing the unfinished action on top when the subscription is dynamic.
 */
package uk.mellavio.drawbox.box

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import uk.mellavio.drawbox.controller.DrawBoxSubscription
import uk.mellavio.drawbox.model.DrawAction
import uk.mellavio.drawbox.model.applyTo

@Composable
internal fun DrawBoxDisplay(
    bitmap: ImageBitmap,
    subscription: DrawBoxSubscription,
    currentAction: DrawAction?,
    canvasOpacity: Float
) {
    // Remembered so that recomposition does not make a new Paint each time.
    val bitmapPaint = remember { Paint() }

    Canvas(
        modifier = Modifier
            .fillMaxSize()
            .clipToBounds()
            .alpha(canvasOpacity)
    ) {
        // The bitmap is drawn first, so the action in progress always lies over it.
        drawIntoCanvas { canvas ->

            canvas.drawImage(
                image = bitmap,
                topLeftOffset = Offset.Zero,
                paint = bitmapPaint
            )

            // Render the update now if required

            if (subscription is DrawBoxSubscription.DynamicUpdate) {
                // With FinishDrawingUpdate the action in progress is hidden, so strokes appear
                // only once they are committed to the bitmap.
                currentAction?.applyTo(canvas)
            }
        }
    }
}
