package com.quameto.feature.inventario.compras

/**
 * Zero-argument callback that opens the editor for one captured purchase line, passing the shared
 * edit states so the editor fills and tracks them for that line.
 */
internal class EditLineClick(
    private val line: PurchaseLine,
    private val focusManager: androidx.compose.ui.focus.FocusManager,
    private val editingProductId: androidx.compose.runtime.MutableState<Long?>,
    private val editCantidad: androidx.compose.runtime.MutableState<String>,
    private val editCosto: androidx.compose.runtime.MutableState<String>,
    private val editPrecio: androidx.compose.runtime.MutableState<String>,
    private val editMayorista: androidx.compose.runtime.MutableState<String>,
) : () -> Unit {
    /**
     * Argument order follows openProductEditor's parameters, with the line last; reordering the
     * MutableState states would route values into the wrong fields.
     */
    override fun invoke() = openProductEditor(
        focusManager, editingProductId, editCantidad, editCosto, editPrecio, editMayorista, line,
    )
}
