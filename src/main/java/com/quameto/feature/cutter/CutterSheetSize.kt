/*
 * Sheet dimensions in millimetres, defaulting to 120 by 183.
 */
package com.quameto.feature.cutter

internal data class CutterSheetSize(
	val widthMm: Double = 120.0,
	val heightMm: Double = 183.0,
)
