/*
 * Handles a click on one supplier search result. It commits that supplier as the selection in the
 * states PurchaseHeaderCard reads, copies its name into the query, and clears the result list and
 * error.
 */
package com.quameto.feature.inventario.compras

import androidx.compose.runtime.MutableState

import kotlin.collections.emptyList

internal class SelectSupplierClick(
    private val item: PurchaseSupplier,
    private val supplierSearchGenerationState: MutableState<Int>,
    private val supplierState: MutableState<PurchaseSupplier?>,
    private val supplierQueryState: MutableState<String>,
    private val supplierResultsState: MutableState<List<PurchaseSupplier>>,
    private val supplierErrorState: MutableState<String?>,
) : () -> Unit {
    override operator fun invoke() {
        // As in the Cambiar reset, the shared generation counter is bumped before the other states
        // are written.
        supplierSearchGenerationState.value = supplierSearchGenerationState.value + 1
        supplierState.value = item
        supplierQueryState.value = item.nombre
        supplierResultsState.value = emptyList()
        supplierErrorState.value = null
    }
}
