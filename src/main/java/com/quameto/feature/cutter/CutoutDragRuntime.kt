/*
 * Keeps the mutable state of one pointer gesture over cutouts or the viewport: the cutout and
 * handle it targets, pinch geometry, axis snap flags and cutout list snapshots.
 */
package com.quameto.feature.cutter

import kotlin.collections.emptyList

internal class CutoutDragRuntime {
    var activeId: String? = null
    var resizeHandle: ResizeHandle? = null
    var lastX: Float = 0f
    var lastY: Float = 0f
    var viewportGesture: Boolean = false
    var pinchDistance: Float = 0f
    var pinchFocusX: Float = 0f
    var pinchFocusY: Float = 0f
    var snappedX: Boolean = false
    var snappedY: Boolean = false
    var startSnapshot: List<CutterCutoutData> = emptyList()
    var snapshot: List<CutterCutoutData> = emptyList()

    /**
     * Resets every field except lastX and lastY, which keep the previous gesture's values until
     * they are reassigned.
     */
    fun clear() {
        activeId = null
        resizeHandle = null
        viewportGesture = false
        pinchDistance = 0f
        pinchFocusX = 0f
        pinchFocusY = 0f
        snappedX = false
        snappedY = false
        startSnapshot = emptyList()
        snapshot = emptyList()
    }
}
