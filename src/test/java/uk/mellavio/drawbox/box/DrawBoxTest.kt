/*
 * Checks what a DrawBox shows on screen, rather than what its bitmap holds, by drawing with
 * injected touches and reading captured pixels of tagged 100 by 100 boxes. Every test starts from
 * a fresh controller with a white background. Some tests set a box beside a viewer that shares the
 * controller, and one switches the controller a box shows.
 */
package uk.mellavio.drawbox.box

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.click
import androidx.compose.ui.test.down
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.moveTo
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.up
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import uk.mellavio.drawbox.controller.DrawBoxBackground
import uk.mellavio.drawbox.controller.DrawBoxSubscription
import uk.mellavio.drawbox.controller.DrawController
import uk.mellavio.drawbox.controller.getPixelArray

class DrawBoxTest {

    @get:Rule
    val rule = createComposeRule()

    /**
     * The white background is what the tests read as empty on screen, while the controller's
     * bitmap stays at 0 where nothing was drawn.
     */
    private val controller = DrawController().apply {
        background.value = DrawBoxBackground.ColourBackground(Color.White)
    }
    private val white = Color.White.toArgb()
    private val black = Color.Black.toArgb()

    // The test density is 1, so a 100.dp box is 100 pixels wide.
    private fun box(tag: String) = Modifier.size(100.dp).testTag(tag)

    /**
     * Captures the whole node and reads its pixels row by row, so x 50, y 50 in a 100 wide image
     * is index 5050.
     */
    private fun shown(tag: String, x: Int, y: Int): Int {
        val image = rule.onNodeWithTag(tag).captureToImage()
        return image.getPixelArray()[x + y * image.width]
    }

    private fun drag(tag: String, from: Offset, to: Offset) = rule.onNodeWithTag(tag).performTouchInput { swipe(from, to) }

    @Test
    fun backgroundsShowWhereNothingIsDrawn() {
        controller.background.value = DrawBoxBackground.ColourBackground(Color.Red)
        rule.setContent { DrawBox(controller, modifier = box("box")) }
        assertEquals(Color.Red.toArgb(), shown("box", 50, 50))

        controller.background.value = DrawBoxBackground.TransparentBackground
        // A transparent background is shown as grey and white cells: (5,5) and (17,17) are grey
        // while (17,5) is white, so the cells change somewhere between 5 and 17 on each axis.
        assertEquals(Color(0xFFCCCCCC).toArgb(), shown("box", 5, 5))
        assertEquals(white, shown("box", 17, 5))
        assertEquals(Color(0xFFCCCCCC).toArgb(), shown("box", 17, 17))
    }

    @Test
    fun opacityLetsTheBackgroundThroughAStroke() {
        controller.canvasOpacity.value = 0.5f
        rule.setContent { DrawBox(controller, modifier = box("box")) }
        drag("box", Offset(10f, 50f), Offset(90f, 50f))
        // A black stroke at half opacity over white gives a red channel near 0.5, half way between
        // 0 and 1, and the range leaves room either side.
        val red = Color(shown("box", 50, 50)).red
        assertTrue("red $red", red in 0.4f..0.6f)
    }

    @Test
    fun onlyDynamicUpdateShowsTheStrokeInProgress() {
        rule.setContent {
            Row {
                DrawBox(controller, subscription = DrawBoxSubscription.DynamicUpdate, modifier = box("dynamic"))
                DrawBox(controller, subscription = DrawBoxSubscription.FinishDrawingUpdate, modifier = box("finish"))
            }
        }
        // The pointer stays down, so the stroke is still in progress: only the dynamic box shows
        // it, and the finish box stays white until the touch is lifted.
        rule.onNodeWithTag("dynamic").performTouchInput { down(Offset(10f, 50f)); moveTo(Offset(90f, 50f)) }
        assertEquals(black, shown("dynamic", 50, 50))
        assertEquals(white, shown("finish", 50, 50))

        // Lifting the pointer ends the stroke, and the finish box, which shares the controller,
        // now shows it too.
        rule.onNodeWithTag("dynamic").performTouchInput { up() }
        assertEquals(black, shown("dynamic", 50, 50))
        assertEquals(black, shown("finish", 50, 50))
    }

    @Test
    fun viewerShowsTheDrawingAndIgnoresDrags() {
        rule.setContent {
            Row {
                DrawBox(controller, modifier = box("box"))
                DrawBoxViewer(controller, modifier = box("viewer"))
            }
        }
        // A tap draws a dot without the action ever showing, so only the new version redraws it.
        rule.onNodeWithTag("box").performTouchInput { click(Offset(50f, 50f)) }
        // The drag on the viewer leaves both its display at (20,20) and the bitmap pixel there
        // untouched, so the viewer sends no input to the controller, while the dot drawn through
        // the box at (50,50) still shows in it.
        drag("viewer", Offset(20f, 10f), Offset(20f, 40f))
        assertEquals(black, shown("viewer", 50, 50))
        assertEquals(white, shown("viewer", 20, 20))
        assertEquals(0, controller.internalBitmap.getPixelArray()[20 + 20 * 100])
    }

    @Test
    fun aNewControllerIsShownAndRedrawn() {
        // Holding the controller in state lets the test swap it after composition, which
        // recomposes the box with a different controller.
        val shownController = mutableStateOf(controller)
        rule.setContent { DrawBox(shownController.value, modifier = box("box")) }
        val second = DrawController().apply { background.value = DrawBoxBackground.ColourBackground(Color.White) }
        shownController.value = second
        // Lets the swap recompose and connect the second controller before the tap arrives.
        rule.waitForIdle()
        rule.onNodeWithTag("box").performTouchInput { click(Offset(50f, 50f)) }
        // The tap lands in the second controller's bitmap and the box shows it, so the display
        // follows the new controller rather than the first.
        assertEquals(black, second.internalBitmap.getPixelArray()[50 + 50 * 100])
        assertEquals(black, shown("box", 50, 50))
    }
}
