/*
 * One purchase history row; every field except id and total is a String, so fecha stays unparsed
 * here.
 */
package com.quameto.feature.inventario.compras

internal data class PurchaseHistoryItem(
        val id: Long,
        val fecha: String,
        val proveedor: String,
        val sucursal: String,
        val numero: String,
        val tipo: String,
        val estado: String,
        val total: Double
)
