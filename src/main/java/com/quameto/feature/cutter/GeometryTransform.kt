/*
 * Holds a left and top pixel offset and a pixels-per-millimetre scale.
 */
package com.quameto.feature.cutter

internal data class GeometryTransform(
	val leftPx: Float,
	val topPx: Float,
	val scalePxPerMm: Float,
)
