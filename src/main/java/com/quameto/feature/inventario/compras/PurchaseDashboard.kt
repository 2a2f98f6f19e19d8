/*
 * Purchase summary whose defaults give zero amounts and count, a dash for mejorProveedor, and an
 * empty topProveedores list.
 */
package com.quameto.feature.inventario.compras

internal data class PurchaseDashboard(
        val totalCompras: Double = 0.0,
        val numeroCompras: Int = 0,
        val ticketPromedio: Double = 0.0,
        val mejorProveedor: String = "—",
        val topProveedores: List<Pair<String, Double>> = emptyList()
)
