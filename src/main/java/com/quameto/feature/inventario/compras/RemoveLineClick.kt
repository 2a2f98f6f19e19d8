/*
 * Captures one purchase line with haptics, a coroutine scope and the cart states, and on
 * invocation as a click callback forwards them to removeProduct.
 */
package com.quameto.feature.inventario.compras

internal class RemoveLineClick(
    private val line: PurchaseLine,
    private val haptics: androidx.compose.ui.hapticfeedback.HapticFeedback,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val cart: androidx.compose.runtime.MutableState<List<PurchaseLine>>,
    private val removedCartLine: androidx.compose.runtime.MutableState<RemovedCartLine?>,
) : () -> Unit {
    /**
     * Passes the line's product id rather than the line itself.
     */
    override fun invoke() = removeProduct(haptics, scope, cart, removedCartLine, line.product.id)
}
