package uk.mellavio.drawbox.controller

/**
 * Not sealed. The display treats every subscription other than DynamicUpdate as bitmap-only.
 */
interface DrawBoxSubscription {

    /**
     * Simple display subscription that just shows the last buffer
     */

    object FinishDrawingUpdate: DrawBoxSubscription

    /**
     * Dynamic subscription that updates the display every time the current
     * position updates.
     */

    object DynamicUpdate: DrawBoxSubscription
}
