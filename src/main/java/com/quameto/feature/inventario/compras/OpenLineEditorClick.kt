package com.quameto.feature.inventario.compras

/**
 * Same shape as EditLineClick: captures one purchase line plus the editor states and opens the
 * product editor for it when invoked.
 */
internal class OpenLineEditorClick(
    private val line: PurchaseLine,
    private val focusManager: androidx.compose.ui.focus.FocusManager,
    private val editingProductId: androidx.compose.runtime.MutableState<Long?>,
    private val editCantidad: androidx.compose.runtime.MutableState<String>,
    private val editCosto: androidx.compose.runtime.MutableState<String>,
    private val editPrecio: androidx.compose.runtime.MutableState<String>,
    private val editMayorista: androidx.compose.runtime.MutableState<String>,
) : () -> Unit {
    /**
     * All four text states are passed together so every field of the editor refers to the same
     * line.
     */
    override fun invoke() = openProductEditor(
        focusManager, editingProductId, editCantidad, editCosto, editPrecio, editMayorista, line,
    )
}
