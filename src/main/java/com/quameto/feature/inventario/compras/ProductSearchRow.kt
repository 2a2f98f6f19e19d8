/*
 * Renders the product search row of a purchase screen: a text field bound to the caller's query
 * state, next to a barcode-scan button. The class keeps no state of its own. Every MutableState
 * passed in belongs to the caller, and the class hands those states on to the actions it starts,
 * which update the query, results, loading flag, cart, errors and new-product form. Pressing Done
 * on the keyboard is the only point where the typed text is acted on, and it takes one of three
 * paths depending on the trimmed query and the current results.
 */
package com.quameto.feature.inventario.compras

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.unit.dp

import com.quameto.core.network.FenixRepository
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner

import com.quameto.feature.pos.shouldUseExact
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The states must be the same instances the rest of the screen reads, or the changes made by the
 * launched actions will not be visible there. Because invoke is an operator, an instance is called
 * like a composable function, for example row().
 */
internal class ProductSearchRow(
    private val scope: CoroutineScope,
    private val repository: FenixRepository,
    private val haptics: HapticFeedback,
    private val focusManager: FocusManager,
    private val productFocusRequester: FocusRequester,
    private val barcodeScanner: GmsBarcodeScanner,
    private val productQuery: androidx.compose.runtime.MutableState<String>,
    private val productLoading: androidx.compose.runtime.MutableState<Boolean>,
    private val productSearchGeneration: androidx.compose.runtime.MutableState<Int>,
    private val cart: androidx.compose.runtime.MutableState<List<PurchaseLine>>,
    private val productResults: androidx.compose.runtime.MutableState<List<PurchaseProduct>>,
    private val productError: androidx.compose.runtime.MutableState<String?>,
    private val creatingBarcode: androidx.compose.runtime.MutableState<String?>,
    private val newProductName: androidx.compose.runtime.MutableState<String>,
    private val newProductCategory: androidx.compose.runtime.MutableState<String>,
    private val newProductSubcategory: androidx.compose.runtime.MutableState<String>,
    private val newProductCategoryManual: androidx.compose.runtime.MutableState<Boolean>,
    private val newProductCost: androidx.compose.runtime.MutableState<String>,
    private val newProductPvp: androidx.compose.runtime.MutableState<String>,
    private val newProductWholesale: androidx.compose.runtime.MutableState<String>,
    private val newProductIva: androidx.compose.runtime.MutableState<String>,
    private val newProductUnit: androidx.compose.runtime.MutableState<String>,
    private val newProductCreating: androidx.compose.runtime.MutableState<Boolean>,
    private val newProductError: androidx.compose.runtime.MutableState<String?>,
    private val newProductCategoryLoading: androidx.compose.runtime.MutableState<Boolean>,
    private val newProductSuggestionGeneration: androidx.compose.runtime.MutableState<Int>,
) {
    // Reading productQuery.value and productLoading.value during composition makes this recompose
    // whenever either changes, so the placeholder switches to "Buscando…" while loading.
    @Composable
    operator fun invoke() {
        // weight(1f) on the field lets it fill the width left over after the fixed-content scan
        // button and the 8dp gaps.
        androidx.compose.foundation.layout.Row(modifier = androidx.compose.ui.Modifier.padding(8.dp), horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp), verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
            // This field only writes the query. Typing by itself starts no lookup or search here;
            // that happens only on Done.
            androidx.compose.material3.OutlinedTextField(value = productQuery.value, onValueChange = {
                productQuery.value = it
            }, modifier = androidx.compose.ui.Modifier.weight(1f).focusRequester(productFocusRequester), label = {
                Text("Buscar producto, cod. barras o generico")
            }, placeholder = { Text(if (productLoading.value) "Buscando…" else "Nombre o código") }, singleLine = true, keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(keyboardType = androidx.compose.ui.text.input.KeyboardType.Ascii, imeAction = androidx.compose.ui.text.input.ImeAction.Done), keyboardActions = androidx.compose.foundation.text.KeyboardActions(onDone = {
                val clean = productQuery.value.trim()
                // Exact codes are looked up directly; otherwise the first suggestion is added or a search is started.
                if (shouldUseExact(clean)) {
                    // The lookup gets the trimmed text, so "  7501 " reaches it as "7501". It also
                    // gets the new-product form states, which the search path below does not
                    // receive.
                    scope.launch(block = LookUpProductCodeAction(clean, productLoading, repository, haptics, scope, productSearchGeneration, cart, productQuery, productResults, productError, productFocusRequester, focusManager, creatingBarcode, newProductName, newProductCategory, newProductSubcategory, newProductCategoryManual, newProductCost, newProductPvp, newProductWholesale, newProductIva, newProductUnit, newProductCreating, newProductError, newProductCategoryLoading, newProductSuggestionGeneration))
                } else {
                    // productResults holds whatever the last search produced, so Done adds its
                    // first entry without searching again, even if the query text has changed
                    // since. An empty list gives null and falls through to a search.
                    val suggested = productResults.value.firstOrNull()
                    if (suggested != null) {
                        addProduct(haptics, scope, productSearchGeneration, cart, productQuery, productResults, productError, productFocusRequester, suggested)
                    } else {
                        // A search is started only when there are no current results to pick from,
                        // and it uses the trimmed query.
                        scope.launch(block = SearchProductsAction(clean, repository, productQuery, productResults, productError, productSearchGeneration, productLoading, haptics, scope, cart, productFocusRequester))
                    }
                }
            }))
            // The scan path is given the same search, cart and new-product states as the
            // exact-code lookup, plus the focus manager and the scanner.
            androidx.compose.material3.FilledTonalButton(onClick = {
                startBarcodeScan(focusManager, barcodeScanner, productSearchGeneration, productQuery, productResults, productError, productLoading, scope, repository, haptics, cart, productFocusRequester, creatingBarcode, newProductName, newProductCategory, newProductSubcategory, newProductCategoryManual, newProductCost, newProductPvp, newProductWholesale, newProductIva, newProductUnit, newProductCreating, newProductError, newProductCategoryLoading, newProductSuggestionGeneration)
            }, contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 10.dp), modifier = androidx.compose.ui.Modifier.heightIn(min = 48.dp)) {
                // The 15dp icon sits inside a button with a minimum height of 48dp. Its
                // contentDescription gives the icon-only button a label for accessibility
                // services.
                Icon(imageVector = Icons.Outlined.QrCodeScanner, contentDescription = "Escanear", modifier = androidx.compose.ui.Modifier.size(15.dp))
            }
        }
    }
}
