/*
 * Checks each CanvasTool by what it leaves in the controller's bitmap, a 100 by 100 grid of ARGB
 * ints in which 0 means nothing drawn. Each test shows one DrawBox, picks a tool, injects a
 * gesture on the root and waits for idle before reading pixels, because drawing goes through input
 * handling and composition. No background is set, so untouched pixels stay 0.
 */
package uk.mellavio.drawbox.controller

import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.TouchInjectionScope
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import uk.mellavio.drawbox.box.DrawBox
import uk.mellavio.drawbox.model.CanvasTool

class DrawControllerTest {

    @get:Rule
    val rule = createComposeRule()

    private val controller = DrawController()
    private val black = Color.Black.toArgb()
    private val red = Color.Red.toArgb()

    // The test density is 1, so the 100x100 box gives a 100x100 bitmap.
    private fun show() = rule.setContent { DrawBox(controller, modifier = Modifier.size(100.dp)) }

    /**
     * The tool is set before the gesture, because the controller draws with whatever tool is
     * current when the input arrives.
     */
    private fun use(tool: CanvasTool, gesture: TouchInjectionScope.() -> Unit) {
        controller.tool.value = tool
        rule.onRoot().performTouchInput(gesture)
        rule.waitForIdle()
    }

    private fun pixels() = controller.internalBitmap.getPixelArray()

    /**
     * Row-major lookup, so (30,20) is index 30 + 20 * 100 = 2030.
     */
    private fun pixel(x: Int, y: Int) = pixels()[x + y * 100]

    /**
     * A horizontal swipe from x 10 to x 90 at the given height.
     */
    private fun across(y: Float): TouchInjectionScope.() -> Unit = { swipe(Offset(10f, y), Offset(90f, y)) }

    @Test
    fun brushDrawsFromWhereTheDragStartsAndDotsOnATap() {
        show()
        use(CanvasTool.BRUSH, across(50f))
        // The pixel at x 10 is black, so the stroke begins at the press point and not where the
        // touch slop was passed.
        assertEquals(black, pixel(10, 50))
        assertEquals(black, pixel(90, 50))
        // Ten pixels above the line stays clear, so the default stroke reaches less than ten
        // pixels from its centre line.
        assertEquals(0, pixel(50, 40))
        use(CanvasTool.BRUSH) { click(Offset(30f, 20f)) }
        assertEquals(black, pixel(30, 20))
    }

    @Test
    fun eraserClearsWhereItPasses() {
        show()
        // Filling the empty canvas at its centre turns every pixel black, which gives the eraser
        // something to clear.
        use(CanvasTool.FILL) { click(Offset(50f, 50f)) }
        use(CanvasTool.ERASER, across(50f))
        // The eraser clears the line at y 50 and leaves y 30, twenty rows away, black.
        assertEquals(0, pixel(50, 50))
        assertEquals(black, pixel(50, 30))
    }

    @Test
    fun sprayCanScattersDotsWithinItsWidth() {
        show()
        controller.strokeWidth.value = 20f
        use(CanvasTool.SPRAY_CAN, across(50f))
        val sprayed = pixels()
        // Dividing each set index by the width of 100 gives the row of every sprayed pixel.
        val rows = sprayed.indices.filter { sprayed[it] != 0 }.map { it / 100 }
        assertTrue(rows.isNotEmpty())
        // With width 20 every dot lies within 22 rows of the line at y 50, and the next check
        // finds at least one clear pixel on the line itself, so the spray scatters dots rather
        // than painting a solid stroke.
        assertTrue(rows.all { it in 28..72 })
        assertTrue((10..90).any { sprayed[it + 50 * 100] == 0 })
    }

    @Test
    fun shapesRunFromTheDragStartToItsEnd() {
        show()
        controller.strokeWidth.value = 2f
        use(CanvasTool.SHAPE_LINE) { swipe(Offset(10f, 10f), Offset(90f, 90f)) }
        assertNotEquals(0, pixel(50, 50))
        assertEquals(0, pixel(90, 10))

        // Opening no image clears the bitmap, so each shape is checked on an empty canvas.
        controller.openImage(OpenedImage.None)
        use(CanvasTool.SHAPE_RECT) { swipe(Offset(20f, 20f), Offset(80f, 80f)) }
        // The rectangle from (20,20) to (80,80) is an outline: its edge midpoints and the (80,80)
        // corner are set, but its centre is not.
        listOf(50 to 20, 20 to 50, 80 to 80).forEach { (x, y) -> assertNotEquals(0, pixel(x, y)) }
        assertEquals(0, pixel(50, 50))

        controller.openImage(OpenedImage.None)
        // The circle is centred on the press point, with the drag length as its radius. A drag
        // from (50,50) to (80,50) gives radius 30, so (50,20), (20,50) and (50,80) lie on it,
        // while the centre and (80,80), about 42 away, stay clear.
        use(CanvasTool.SHAPE_CIRCLE) { swipe(Offset(50f, 50f), Offset(80f, 50f)) }
        listOf(50 to 20, 20 to 50, 50 to 80).forEach { (x, y) -> assertNotEquals(0, pixel(x, y)) }
        assertEquals(0, pixel(50, 50))
        assertEquals(0, pixel(80, 80))
    }

    @Test
    fun fillTakesTheTappedAreaAndLeavesOneOfTheSameColour() {
        show()
        // A black line down x 50 splits the canvas in two, so the fill at (20,50) reaches the
        // whole left part, (0,0) and (44,99) included, but neither the black line nor the empty
        // right part.
        use(CanvasTool.BRUSH) { swipe(Offset(50f, 0f), Offset(50f, 99f)) }
        controller.color.value = Color.Red
        use(CanvasTool.FILL) { click(Offset(20f, 50f)) }
        assertEquals(red, pixel(0, 0))
        assertEquals(red, pixel(44, 99))
        assertEquals(black, pixel(50, 50))
        assertEquals(0, pixel(80, 50))

        // Filling the same area again with the colour it already has leaves the version trigger
        // and every pixel as they were.
        val version = controller.trigger.value
        val before = pixels()
        use(CanvasTool.FILL) { click(Offset(20f, 50f)) }
        assertEquals(version, controller.trigger.value)
        assertTrue(before.contentEquals(pixels()))
    }

    @Test
    fun eyedropperTakesTheTappedColour() {
        show()
        controller.color.value = Color.Red
        // The fill covers the whole empty canvas in red, and the eyedropper then takes its colour
        // from the tapped pixel without drawing anything.
        use(CanvasTool.FILL) { click(Offset(50f, 50f)) }
        controller.color.value = Color.Black
        use(CanvasTool.EYEDROPPER) { click(Offset(50f, 50f)) }
        assertEquals(Color.Red, controller.color.value)
        assertEquals(red, pixel(50, 50))
    }

    @Test
    fun anImageOpenedBeforeConnectingShowsItsCentredSquare() {
        // Red, but for the centred 300x300 square, which is green.
        val image = ImageBitmap(400, 300)
        Canvas(image).drawRect(0f, 0f, 400f, 300f, Paint().apply { color = Color.Red })
        Canvas(image).drawRect(50f, 0f, 350f, 300f, Paint().apply { color = Color.Green })
        // The image is opened before show, so the controller has no size yet. Once it is connected
        // at 100 by 100, the image's centred 300 by 300 square is scaled to fill the bitmap,
        // leaving every pixel green and none red.
        controller.openImage(OpenedImage.Image(image, IntSize(100, 100)))
        show()
        assertTrue(pixels().all { it == Color.Green.toArgb() })
    }
}
