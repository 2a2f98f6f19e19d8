/*
 * Carries a product's numeric data: id, name, code, unit, cost, retail and wholesale prices, IVA
 * and stock.
 */
package com.quameto.feature.inventario.compras

internal data class PurchaseProduct(
    val id: Long,
    val nombre: String,
    val codigo: String,
    val unidad: String,
    val costo: Double,
    val precio: Double,
    val precioMayorista: Double,
    val iva: Double,
    val stock: Double
)
