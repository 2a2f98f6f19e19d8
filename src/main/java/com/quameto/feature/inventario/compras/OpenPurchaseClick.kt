/*
 * Turns a click into a call to onOpenWeb with this purchase's PDF path.
 */
package com.quameto.feature.inventario.compras

internal class OpenPurchaseClick(
    private val onOpenWeb: (String) -> Unit,
    private val item: PurchaseHistoryItem
) : () -> Unit {
    override fun invoke() {
        onOpenWeb("/api/compras/pdf/${item.id}")
    }
}
