/*
 * Opens a desktop window filled by one DrawBox bound to a controller whose tool comes from the
 * command line, set before the window opens so the first stroke already uses it.
 */
package uk.mellavio.drawbox

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import uk.mellavio.drawbox.box.DrawBox
import uk.mellavio.drawbox.controller.DrawController
import uk.mellavio.drawbox.model.CanvasTool

/**
 * The README's example: a window showing a [DrawBox], which draws with the tool that the first
 * argument names (BRUSH when none is given).
 */
fun main(args: Array<String>) {
    val controller = DrawController()
    // valueOf needs an exact constant name such as SPRAY_CAN, and any other argument throws
    // IllegalArgumentException before the window opens.
    controller.tool.value = CanvasTool.valueOf(args.firstOrNull() ?: "BRUSH")
    application {
        Window(onCloseRequest = ::exitApplication, title = "DrawBox") {
            DrawBox(controller, modifier = Modifier.fillMaxSize())
        }
    }
}
