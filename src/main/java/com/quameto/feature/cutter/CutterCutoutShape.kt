/*
 * Lists the cutout outlines that cutout JSON names in lowercase form.
 */
package com.quameto.feature.cutter

internal enum class CutterCutoutShape {
    CIRCLE,
    PILL,
    ROUNDED_RECT,
}
