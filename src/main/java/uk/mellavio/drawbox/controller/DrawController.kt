/*
 * Keeps a drawing as a bitmap plus one action in progress, driven by gesture calls from a box. A
 * drag runs onDragStart, then onDrag for each move, then onDragEnd, which draws the action into
 * the bitmap. A tap fills, picks a colour, or acts as a one-point drag. The bitmap stays 1x1 until
 * connectToDrawBox gives it a size, and an image opened before that is held until then.
 */
package uk.mellavio.drawbox.controller

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.PaintingStyle
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import uk.mellavio.drawbox.model.CanvasTool
import uk.mellavio.drawbox.model.DrawAction
import uk.mellavio.drawbox.model.applyTo

/**
 * Row-major, so pixel (x, y) is at index x + y * width.
 */
fun ImageBitmap.getPixelArray(): IntArray {

    val array = IntArray(width * height)

    readPixels(array, 0, 0, width, height)

    return array
}

/**
 * Holds the drawing behind a [DrawBox][uk.mellavio.drawbox.box.DrawBox]: the bitmap that finished
 * actions are drawn into, the action in progress, and the tool, colour and stroke width that new
 * actions are made with. The caller sets those, the background and the opacity.
 */
class DrawController {

    private val _trigger = MutableStateFlow(0)

    /** Moves on each time [internalBitmap] changes, so that the box redraws. */
    val trigger: StateFlow<Int> = _trigger

    /** One pixel to a box pixel once connected; 1x1 until then. */
    var internalBitmap = ImageBitmap(1, 1)
        private set

    val background = MutableStateFlow<DrawBoxBackground>(DrawBoxBackground.NoBackground)
    val canvasOpacity = MutableStateFlow(1f)
    /**
     * Read when an action starts, so changing them mid-drag leaves that action as it was.
     */
    val tool = MutableStateFlow(CanvasTool.BRUSH)
    val color = MutableStateFlow(Color.Black)
    val strokeWidth = MutableStateFlow(10f)

    /**
     * Null when no drag is running, or when the tool is fill or eyedropper.
     */
    private val _currentAction = MutableStateFlow<DrawAction?>(null)
    val currentAction: StateFlow<DrawAction?> = _currentAction

    private val _connectionState = MutableStateFlow<DrawBoxConnectionState>(DrawBoxConnectionState.Disconnected)
    val connectionState: StateFlow<DrawBoxConnectionState> = _connectionState

    // Waits here until the box connects.
    private var openedImage: OpenedImage? = null

    /**
     * On a later call the old drawing is copied to the top-left. For example, going from 200x200
     * to 100x300 keeps the left half and leaves a transparent strip at the bottom. A pending
     * opened image then replaces it.
     */
    fun connectToDrawBox(size: IntSize) {
        val old = internalBitmap
        internalBitmap = ImageBitmap(size.width, size.height)
        if (_connectionState.value != DrawBoxConnectionState.Disconnected) {
            Canvas(internalBitmap).drawImage(old, Offset.Zero, Paint())
        }
        _connectionState.value = DrawBoxConnectionState.Connected(size)
        showOpenedImage()
        _trigger.value++
    }

    /** Replaces the drawing with [image], once the box has connected. */
    fun openImage(image: OpenedImage) {
        openedImage = image
        if (_connectionState.value != DrawBoxConnectionState.Disconnected) showOpenedImage()
    }

    private fun showOpenedImage() {
        val image = openedImage ?: return
        // Cleared first, so each opened image is shown once.
        openedImage = null
        // The drawing becomes blank at the current size, and only an Image subtype draws into it.
        internalBitmap = ImageBitmap(internalBitmap.width, internalBitmap.height)
        if (image is OpenedImage.Image) {
            Canvas(internalBitmap).drawImageRect(image.image, image.srcOffset, image.srcSize, IntOffset.Zero, image.dstSize, Paint())
        }
        _trigger.value++
    }

    fun onDragStart(offset: Offset) {
        val paint = Paint().apply {
            color = this@DrawController.color.value
            strokeWidth = this@DrawController.strokeWidth.value
            strokeCap = StrokeCap.Round
            style = PaintingStyle.Stroke
            // Clear blending makes committed eraser strokes turn pixels transparent.
            if (tool.value == CanvasTool.ERASER) blendMode = BlendMode.Clear
        }
        _currentAction.value = when (val tool = tool.value) {
            // The first segment has zero length, so a drag without movement still leaves a
            // round-capped dot.
            CanvasTool.BRUSH, CanvasTool.ERASER -> DrawAction.Path(listOf(offset to offset), paint)
            CanvasTool.SPRAY_CAN -> DrawAction.Spray(listOf(offset to offset), paint)
            CanvasTool.SHAPE_LINE, CanvasTool.SHAPE_RECT, CanvasTool.SHAPE_CIRCLE -> DrawAction.Shape(offset, offset, tool, paint)
            // These tools work on taps only, so a drag with them commits nothing.
            CanvasTool.FILL, CanvasTool.EYEDROPPER -> null
        }
    }

    fun onDrag(offset: Offset) {
        // Each move adds a segment from finalPoint, or from the new offset if that is null; a
        // shape only moves its end corner.
        _currentAction.value = when (val action = _currentAction.value) {
            is DrawAction.Path -> action.copy(points = action.points + ((action.finalPoint ?: offset) to offset))
            is DrawAction.Spray -> action.copy(path = action.path + ((action.finalPoint ?: offset) to offset))
            is DrawAction.Shape -> action.copy(end = offset)
            else -> action
        }
    }

    fun onDragEnd() {
        // Committing before clearing puts the stroke in the bitmap before the live preview drops
        // it.
        _currentAction.value?.let(::commit)
        _currentAction.value = null
    }

    fun onTap(offset: Offset) {
        when (tool.value) {
            CanvasTool.FILL -> DrawAction.Fill.create(internalBitmap, offset, color.value)?.let(::commit)
            CanvasTool.EYEDROPPER -> {
                // Clamped to the bitmap: on a 200x200 bitmap, a tap at (-3, 250) reads pixel (0,
                // 199).
                val x = offset.x.toInt().coerceIn(0, internalBitmap.width - 1)
                val y = offset.y.toInt().coerceIn(0, internalBitmap.height - 1)
                color.value = Color(internalBitmap.getPixelArray()[x + y * internalBitmap.width])
            }
            else -> {
                // A tap here is a drag that starts and ends at once.
                onDragStart(offset)
                onDragEnd()
            }
        }
    }

    private fun commit(action: DrawAction) {
        // Draws into the stored bitmap, then bumps the trigger so the box redraws.
        action.applyTo(Canvas(internalBitmap))
        _trigger.value++
    }
}
