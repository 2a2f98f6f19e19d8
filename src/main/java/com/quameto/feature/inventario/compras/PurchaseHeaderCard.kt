/*
 * Renders the purchase header card, which has an optional success banner with a PDF link, the
 * branch-context loading and error state with a retry button, and the supplier picker. All
 * supplier and banner data live in MutableState holders owned by the caller, so the card
 * recomposes when they change, whether this card or SelectSupplierClick writes them. With a
 * supplier set, it shows a summary row whose Cambiar button resets to searching. Otherwise, a
 * search field launches SearchSuppliersAction on the given scope.
 */
package com.quameto.feature.inventario.compras

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Alignment
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import com.quameto.core.designsystem.ErrorText
import com.quameto.core.designsystem.FenixCard
import com.quameto.core.network.FenixRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The Boolean and String? context values are fixed for each instance, so new loading or error text
 * needs a new instance. The MutableState fields are read live at each composition.
 */
internal class PurchaseHeaderCard(
    private val loadingContext: Boolean,
    private val contextError: String?,
    private val onReloadContext: () -> Unit,
    private val scope: CoroutineScope,
    private val repository: FenixRepository,
    private val successMessageState: MutableState<String?>,
    private val successPdfState: MutableState<String?>,
    private val onOpenWeb: (String) -> Unit,
    private val supplierState: MutableState<PurchaseSupplier?>,
    private val supplierSearchGenerationState: MutableState<Int>,
    private val supplierQueryState: MutableState<String>,
    private val supplierResultsState: MutableState<List<PurchaseSupplier>>,
    private val supplierErrorState: MutableState<String?>,
    private val supplierLoadingState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        FenixCard(
            title = "Cabecera de la compra",
            subtitle = "Proveedor, sucursal y documento. Solo lo necesario para empezar.",
            content = {
                successMessageState.value?.let { message ->
                    Text("✓ $message", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
                    // The PDF link renders only inside the success banner, so a stored path with
                    // no message is never shown. Tapping the link passes the path unchanged to
                    // onOpenWeb.
                    successPdfState.value?.let { pdfPath -> TextButton(onClick = { onOpenWeb(pdfPath) }) { Text("Ver PDF") } }
                    // The divider belongs to the banner and appears only when a message is set.
                    HorizontalDivider()
                }
                if (loadingContext) Text("Cargando sucursal…")
                ErrorText(contextError)
                if (contextError != null) OutlinedButton(onClick = onReloadContext, modifier = Modifier.fillMaxWidth()) { Text("Reintentar carga") }

                Text("Proveedor", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
                if (supplierState.value != null) {
                    // In the selected branch the search field is not composed at all, so the query
                    // and error states are hidden until Cambiar clears the supplier.
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = MaterialTheme.shapes.medium,
                        tonalElevation = 1.dp,
                        content = {
                            Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                                // The safe call with orEmpty keeps this a non-null String even
                                // though it re-reads the state after the null check above.
                                Text("✓ " + supplierState.value?.nombre.orEmpty(), fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                                // Cambiar bumps the generation counter shared with
                                // SearchSuppliersAction, then clears the supplier, query and
                                // results. It also drops the success banner and PDF link.
                                // supplierErrorState is left as it is.
                                TextButton(onClick = {
                                    supplierSearchGenerationState.value = supplierSearchGenerationState.value + 1
                                    supplierState.value = null
                                    supplierQueryState.value = ""
                                    supplierResultsState.value = emptyList()
                                    successMessageState.value = null
                                    successPdfState.value = null
                                }) { Text("Cambiar") }
                            }
                        },
                    )
                } else {
                    // The query is written on every keystroke, but a search starts only on the IME
                    // Search action. Each press launches a new coroutine, so repeated presses can
                    // overlap. The placeholder, which shows only while the query is empty, reads
                    // Buscando… while supplierLoadingState is true.
                    OutlinedTextField(
                        value = supplierQueryState.value,
                        onValueChange = { supplierQueryState.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Buscar proveedor") },
                        placeholder = { Text(if (supplierLoadingState.value) "Buscando…" else "Nombre o RUC") },
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        keyboardActions = KeyboardActions(onSearch = {
                            // The supplier search runs in the screen's coroutine scope
                            scope.launch(
                                block = SearchSuppliersAction(
                                    repository,
                                    supplierQueryState,
                                    supplierResultsState,
                                    supplierErrorState,
                                    supplierSearchGenerationState,
                                    supplierLoadingState,
                                )
                            )
                        }),
                        singleLine = true,
                    )
                    // Search errors are shown only while no supplier is selected. Picking a result
                    // through SelectSupplierClick sets this state to null.
                    ErrorText(supplierErrorState.value)
                }
            },
        )
    }
}
