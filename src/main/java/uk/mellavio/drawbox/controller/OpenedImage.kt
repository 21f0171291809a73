/*
 * Represents whether an image is open: either none, or a bitmap paired with the size it is drawn
 * at and the source rectangle taken from it.
 */
package uk.mellavio.drawbox.controller

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

sealed interface OpenedImage {
    object None : OpenedImage
    /**
     * For a 400x300 bitmap, the defaults select a 300x300 source at offset (50, 0).
     */
    data class Image(
        val image: ImageBitmap,
        val dstSize: IntSize,
        // Defaults to the centred square crop of the bitmap
        val srcOffset: IntOffset = IntOffset(
            -(minOf(image.height, image.width) - image.width) / 2,
            -(minOf(image.height, image.width) - image.height) / 2,
        ),
        val srcSize: IntSize = IntSize(
            minOf(image.height, image.width),
            minOf(image.height, image.width),
        )
    ) : OpenedImage
}
