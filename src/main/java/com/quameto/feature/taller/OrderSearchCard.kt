/*
 * Renders a card for searching and listing orders. All of its state lives in MutableState holders
 * supplied by the caller, so the card keeps nothing of its own between compositions. Typing writes
 * straight into query. The list button launches LoadOrdersAction in the given scope with those
 * same holders. Whatever the action writes to loadingList, error and success shows up here on the
 * next recomposition.
 */
package com.quameto.feature.taller

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.quameto.core.designsystem.ErrorText
import com.quameto.core.designsystem.FenixCard
import com.quameto.core.designsystem.LoadingButton
import com.quameto.core.network.FenixRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each constructor parameter is a holder or callback owned by the caller. Reading .value inside
 * invoke subscribes the composition to changes in that holder.
 */
internal class OrderSearchCard(
    private val query: MutableState<String>,
    private val scope: CoroutineScope,
    private val repository: FenixRepository,
    private val onOpenWeb: (String) -> Unit,
    private val loadingList: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val success: MutableState<String?>,
    private val detailRaw: MutableState<String?>,
    private val printRaw: MutableState<String?>,
    private val orders: MutableState<List<TallerOrderSummary>>,
    private val selectedOrder: MutableState<TallerOrderSummary?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        FenixCard(title = "Buscar órdenes", subtitle = "Consume /api/detalle_orden/ordenes/.") {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Every keystroke replaces query.value, so the action later works with whatever
                // text was last typed.
                OutlinedTextField(
                    value = query.value,
                    onValueChange = { query.value = it },
                    label = { Text("Texto cliente/equipo/orden") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // Both buttons use weight(1f), so they split the row's width evenly. The
                    // loading state follows loadingList.value, so it changes only as far as the
                    // launched action updates that holder.
                    LoadingButton(
                        text = "Listar órdenes",
                        loading = loadingList.value,
                        modifier = Modifier.weight(1f),
                    ) {
                        // Loads the order list in the screen's coroutine scope
                        scope.launch(
                            block = LoadOrdersAction(
                                repository,
                                loadingList,
                                error,
                                success,
                                detailRaw,
                                printRaw,
                                query,
                                orders,
                                selectedOrder,
                            )
                        )
                    }
                    // Passes a fixed relative path, and onOpenWeb decides how to open it.
                    OutlinedButton(onClick = { onOpenWeb("/servicio-tecnico/panel") }, modifier = Modifier.weight(1f)) { Text("Panel web") }
                }
                ErrorText(error.value)
                // A null, empty or whitespace-only success message renders nothing. Any other text
                // shows in semibold below the error text.
                success.value?.takeIf { it.isNotBlank() }?.let { Text(it, fontWeight = FontWeight.SemiBold) }
            }
        }
    }
}
