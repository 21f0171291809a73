/*
 * Turns a measured box into a drawing surface: a size change connects the controller, pointer
 * gestures are forwarded as tap and drag callbacks, and the content is the display keyed on the
 * bitmap version. The caller owns all the state, and this composable only wires the callbacks and
 * chooses whether input is attached and whether anything is shown.
 */
package uk.mellavio.drawbox.box

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import uk.mellavio.drawbox.controller.DrawBoxSubscription
import uk.mellavio.drawbox.model.DrawAction

/**
 * Connects the controller at the box's size, passes the pointer input on when [enableInteraction]
 * is set, and shows the drawing through [DrawBoxDisplay]. A null [subscription] shows no drawing.
 */
@Composable
internal fun DrawBoxCanvas(
    bitmap: ImageBitmap,
    version: Int,
    subscription: DrawBoxSubscription?,
    enableInteraction: Boolean,
    action: DrawAction?,
    canvasOpacity: Float,
    connect: (IntSize) -> Unit,
    onTap: (Offset) -> Unit,
    onDragStart: (Offset) -> Unit,
    onDrag: (Offset) -> Unit,
    onDragEnd: () -> Unit,
    modifier: Modifier = Modifier
) {
    // A zero width or height, as a box may have before layout or when collapsed, never reaches
    // connect, so the controller is only sized to a real area.
    var canvasModifier = modifier.onSizeChanged { if (it.width > 0 && it.height > 0) connect(it) }
    // With interaction off no pointer modifier is added, so taps and drags on this box reach no
    // callback.
    if (enableInteraction) {
        // Each pointerInput is keyed on its callbacks, so passing new lambdas restarts that
        // detector. A cancelled drag also calls onDragEnd, so a stroke is closed whether its
        // gesture finishes or is cancelled.
        canvasModifier = canvasModifier
            .pointerInput(onTap) { detectTapGestures(onTap = onTap) }
            .pointerInput(onDragStart, onDrag, onDragEnd) {
                // A drag starts where the pointer went down, not where it passed the touch slop.
                detectDragGestures(
                    orientationLock = null,
                    onDragStart = { down, _, _ -> onDragStart(down.position) },
                    onDragEnd = { onDragEnd() },
                    onDragCancel = onDragEnd,
                ) { change, _ -> onDrag(change.position) }
            }
    }
    Box(canvasModifier) {
        // The controller draws into the same bitmap, so a new version has to redraw the display.
        if (subscription != null) key(version) {
            DrawBoxDisplay(bitmap, subscription, action, canvasOpacity)
        }
    }
}
