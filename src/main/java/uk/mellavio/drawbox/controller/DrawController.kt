package uk.mellavio.drawbox.controller

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Holds one Int per pixel, row by row. A 100x50 bitmap gives 5000 entries.
 */
fun ImageBitmap.getPixelArray(): IntArray {

    val array = IntArray(width * height)

    readPixels(array, 0, 0, width, height)

    return array
}
