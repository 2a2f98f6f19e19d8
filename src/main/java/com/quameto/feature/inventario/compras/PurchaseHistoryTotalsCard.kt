/*
 * Shows the period's subtotal, IVA and total from the shared totals state, with the total
 * emphasised, plus a count taken from the purchase list's size.
 */
package com.quameto.feature.inventario.compras

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.quameto.core.designsystem.FenixCard

internal class PurchaseHistoryTotalsCard(
    private val totals: MutableState<PurchaseHistoryTotals>,
    private val purchases: MutableState<List<PurchaseHistoryItem>>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        FenixCard(title = "Totales del período") {
            MoneyRow("Subtotal", totals.value.subtotal)
            MoneyRow("IVA", totals.value.iva)
            MoneyRow("Total", totals.value.total, strong = true)
            // The count comes from purchases, not totals, so the two values are read from separate
            // holders.
            Text("${purchases.value.size} compra(s)")
        }
    }
}
