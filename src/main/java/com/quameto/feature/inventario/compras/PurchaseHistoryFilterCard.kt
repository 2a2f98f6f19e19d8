/*
 * Renders a card for entering a date range and querying purchases. The Desde and Hasta fields
 * write straight into caller-owned MutableState holders, so the holders handed to the query carry
 * the latest text. The button launches FilterPurchasesAction in the given scope, handing it the
 * repository and every shared holder, including purchases and totals read by other cards. The card
 * itself reads only loading, for the button, and error, for the message below.
 */
package com.quameto.feature.inventario.compras

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.quameto.core.designsystem.ErrorText
import com.quameto.core.designsystem.FenixCard
import com.quameto.core.designsystem.LoadingButton
import com.quameto.core.network.FenixRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds no state of its own; results reach other cards only through these shared holders.
 */
internal class PurchaseHistoryFilterCard(
    private val scope: CoroutineScope,
    private val repository: FenixRepository,
    private val from: MutableState<String>,
    private val to: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val purchases: MutableState<List<PurchaseHistoryItem>>,
    private val totals: MutableState<PurchaseHistoryTotals>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        FenixCard(
            title = "Historial de compras",
            subtitle = "Consulta oficial /api/compras/filtrar."
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Both fields get weight 1f, so they split the row's width evenly after the 8 dp
                // gap; input is kept as raw text with no format check here.
                OutlinedTextField(
                    value = from.value,
                    onValueChange = { from.value = it },
                    label = { Text("Desde") },
                    singleLine = true,
                    modifier = Modifier.weight(1f)
                )
                OutlinedTextField(
                    value = to.value,
                    onValueChange = { to.value = it },
                    label = { Text("Hasta") },
                    singleLine = true,
                    modifier = Modifier.weight(1f)
                )
            }

            LoadingButton(
                text = "Consultar",
                loading = loading.value,
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    scope.launch(
                        block = FilterPurchasesAction(
                            repository,
                            loading,
                            error,
                            from,
                            to,
                            purchases,
                            totals
                        )
                    )
                }
            )

            ErrorText(error.value)
        }
    }
}
