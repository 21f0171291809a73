/*
 * A box is either detached, or connected with its pixel size and an alpha.
 */
package uk.mellavio.drawbox.controller

import androidx.compose.ui.unit.IntSize

interface DrawBoxConnectionState {

    object Disconnected: DrawBoxConnectionState
    data class Connected(val size: IntSize, val alpha: Float = 1f): DrawBoxConnectionState
}
