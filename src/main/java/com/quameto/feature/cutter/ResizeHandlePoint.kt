/*
 * Pairs a resize handle with its Compose Offset position.
 */
package com.quameto.feature.cutter

import androidx.compose.ui.geometry.Offset

internal data class ResizeHandlePoint(
	val handle: ResizeHandle,
	val point: Offset,
)
