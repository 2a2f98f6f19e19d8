/*
 * Keeps one purchase line's fields as editable text, with quantity defaulting to "1" and cost and
 * both prices filled from the product's numbers.
 */
package com.quameto.feature.inventario.compras

internal data class PurchaseLine(
    val product: PurchaseProduct,
    val cantidad: String = "1",
    val costo: String = costInput(product.costo),
    val precio: String = moneyInput(product.precio),
    val precioMayorista: String = moneyInput(product.precioMayorista)
)
