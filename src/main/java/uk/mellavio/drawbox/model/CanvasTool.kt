/*
 * Lists the drawing tools a canvas can use, including three shape kinds.
 */
package uk.mellavio.drawbox.model

enum class CanvasTool {
    BRUSH,
    ERASER,
    FILL,
    EYEDROPPER,
    SPRAY_CAN,
    SHAPE_LINE,
    SHAPE_RECT,
    SHAPE_CIRCLE
}
