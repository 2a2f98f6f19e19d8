/*
 * Sealed set of screens: catalog, prepare one model, or editor.
 */
package com.quameto.feature.cutter

internal sealed interface CutterPage {
	data object Catalog : CutterPage

	data class Prepare(val model: CutterModelData) : CutterPage

	data class Editor(val original: CutterModelData? = null) : CutterPage
}
