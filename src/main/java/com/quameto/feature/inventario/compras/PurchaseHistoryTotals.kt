/*
 * Subtotal, iva and total amounts for purchase history, each defaulting to zero.
 */
package com.quameto.feature.inventario.compras

internal data class PurchaseHistoryTotals(
        val subtotal: Double = 0.0,
        val iva: Double = 0.0,
        val total: Double = 0.0
)
