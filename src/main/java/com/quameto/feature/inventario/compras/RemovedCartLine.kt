/*
 * Pairs a removed PurchaseLine with the index it held in the cart.
 */
package com.quameto.feature.inventario.compras

internal data class RemovedCartLine(
    val line: PurchaseLine,
    val index: Int
)
