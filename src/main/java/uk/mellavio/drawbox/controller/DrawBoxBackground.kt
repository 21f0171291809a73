package uk.mellavio.drawbox.controller

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap

/**
 * Sealed, so a when over backgrounds can be exhaustive. Only the colour and image backgrounds
 * carry their own alpha, which defaults to fully opaque.
 */
sealed interface DrawBoxBackground {

    /**
     * No Background Set.
     */

    object NoBackground: DrawBoxBackground

    /**
     * Transparent background
     */

    object TransparentBackground: DrawBoxBackground


    /**
     * Simple solid colour background.
     *
     * @param color the colour of the background.
     */

    data class ColourBackground(val color: Color, val alpha: Float = 1f): DrawBoxBackground

    /**
     * Image background
     *
     */

    data class ImageBackground(val bitmap: ImageBitmap, val alpha: Float = 1f): DrawBoxBackground

    /**
     * Background given by the supplied composable.
     *
     */

    data class ComposableBackground(val content: @Composable BoxScope.() -> Unit): DrawBoxBackground
}
