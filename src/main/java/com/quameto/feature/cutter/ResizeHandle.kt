/*
 * Three resize handles: right edge, bottom edge, or corner.
 */
package com.quameto.feature.cutter

internal enum class ResizeHandle {
	RIGHT,
	BOTTOM,
	CORNER,
}
