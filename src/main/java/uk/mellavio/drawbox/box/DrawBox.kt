package uk.mellavio.drawbox.box

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import uk.mellavio.drawbox.controller.DrawBoxSubscription
import uk.mellavio.drawbox.controller.DrawController

/**
 * Draws the controller's background and canvas, stacked in a [Box].
 *
 * @param controller Supplies the bitmap, background, opacity and current action, and receives the input events
 * @param enableInteraction Whether the canvas should respond to interaction
 * @param subscription Passed on to the canvas
 * @param modifier An optional modifier for the surrounding box. Defaults to [Modifier].
 */
@Composable
fun DrawBox(
    controller: DrawController,
    enableInteraction: Boolean = true,
    subscription: DrawBoxSubscription? = DrawBoxSubscription.DynamicUpdate,
    modifier: Modifier = Modifier
) {
    // Starts at -1 until the trigger first emits. The LaunchedEffect below is keyed on the
    // controller, so a new controller cancels the old collection and starts collecting its trigger.
    var version by remember { mutableStateOf(-1) }
    // Track the latest version emitted by the controller's trigger.
    LaunchedEffect(controller) { controller.trigger.collect { version = it } }
    val bitmap = controller.internalBitmap
    val background = controller.background.collectAsState().value
    val canvasOpacity = controller.canvasOpacity.collectAsState().value
    val action = controller.currentAction.collectAsState().value

    Box(modifier = modifier) {
        // A Box draws later children on top, so the background goes first and the canvas sits
        // above it.
        DrawBoxBackground(background, modifier = Modifier.fillMaxSize())

        // Bound method references make a new object on each evaluation. Remembering them per
        // controller keeps the canvas callbacks stable across recompositions, and rebuilds them
        // only when the controller changes.
        val connect = remember(controller) { controller::connectToDrawBox }
        val tap = remember(controller) { controller::onTap }
        val dragStart = remember(controller) { controller::onDragStart }
        val drag = remember(controller) { controller::onDrag }
        val dragEnd = remember(controller) { controller::onDragEnd }

        DrawBoxCanvas(bitmap = bitmap,
            version = version,
            subscription = subscription,
            enableInteraction = enableInteraction,
            action = action,
            canvasOpacity = canvasOpacity,
            connect = connect,
            onTap = tap,
            onDragStart = dragStart,
            onDrag = drag,
            onDragEnd = dragEnd,
            modifier = Modifier.fillMaxSize())
    }
}

/**
 * Read-only variant of DrawBox that shows the controller's drawing without responding to input.
 */
@Composable
fun DrawBoxViewer(
    controller: DrawController,
    subscription: DrawBoxSubscription? = DrawBoxSubscription.DynamicUpdate,
    modifier: Modifier = Modifier
) {
    // Passing false for enableInteraction stops the canvas from responding to interaction.
    DrawBox(controller, false, subscription, modifier)
}
