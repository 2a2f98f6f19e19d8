/*
 * Holds a purchase's subtotal, IVA and total amounts as Double values.
 */
package com.quameto.feature.inventario.compras

internal data class Totals(
    val subtotal: Double,
    val iva: Double,
    val total: Double
)
