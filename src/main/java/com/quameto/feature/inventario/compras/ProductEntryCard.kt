/*
 * Draws the product-entry item of a lazy list: a full-width, medium-shaped surface with light
 * tonal elevation that holds the product search row, with the product search error text placed
 * below it. The class only keeps references to the screen's repository, barcode scanner, focus
 * objects and MutableState holders, and passes the whole set to ProductSearchRow. Since the
 * holders are passed by reference, any writes the row makes through them reach the state the
 * caller owns. The only state read here directly is productError.
 */
package com.quameto.feature.inventario.compras

import androidx.compose.material3.Text
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.quameto.core.designsystem.ErrorText

import kotlinx.coroutines.CoroutineScope

/**
 * The constructor fields are passed on to ProductSearchRow in this same order, so adding or
 * reordering a field means changing that call at the same position.
 */
internal class ProductEntryCard(
    private val scope: CoroutineScope,
    private val repository: com.quameto.core.network.FenixRepository,
    private val haptics: androidx.compose.ui.hapticfeedback.HapticFeedback,
    private val focusManager: androidx.compose.ui.focus.FocusManager,
    private val productFocusRequester: androidx.compose.ui.focus.FocusRequester,
    private val barcodeScanner: com.google.mlkit.vision.codescanner.GmsBarcodeScanner,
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
    // Taking a LazyItemScope ties the call to the body of a lazy list item, as in
    // ProductEntryCard(...)(this).
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Product entry card, followed by the product search error
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.medium,
            tonalElevation = 1.dp,
            content = { ProductSearchRow(
                scope, repository, haptics, focusManager, productFocusRequester, barcodeScanner, productQuery, productLoading, productSearchGeneration, cart, productResults, productError, creatingBarcode, newProductName, newProductCategory, newProductSubcategory, newProductCategoryManual, newProductCost, newProductPvp, newProductWholesale, newProductIva, newProductUnit, newProductCreating, newProductError, newProductCategoryLoading, newProductSuggestionGeneration
            )() },
            )
        // ErrorText is placed after the Surface rather than inside it, so the error appears below
        // the card. Reading productError.value here makes this item recompose whenever the error
        // changes.
        ErrorText(productError.value)
    }
}
