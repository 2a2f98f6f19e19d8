/*
 * Holds one product together with the screen's shared Compose state holders, haptics, coroutine
 * scope and focus requester, and acts as a no-argument function. Calling it forwards everything to
 * addProduct. Because it implements () -> Unit, it can be passed anywhere a click lambda is
 * expected.
 */
package com.quameto.feature.inventario.compras

import androidx.compose.ui.focus.FocusRequester

import kotlinx.coroutines.CoroutineScope

/**
 * Each field is kept only so it can be handed to addProduct; the class reads none of them itself.
 */
internal class AddProductClick(
    private val product: PurchaseProduct,
    private val haptics: androidx.compose.ui.hapticfeedback.HapticFeedback,
    private val scope: CoroutineScope,
    private val productSearchGeneration: androidx.compose.runtime.MutableState<Int>,
    private val cart: androidx.compose.runtime.MutableState<List<PurchaseLine>>,
    private val productQuery: androidx.compose.runtime.MutableState<String>,
    private val productResults: androidx.compose.runtime.MutableState<List<PurchaseProduct>>,
    private val productError: androidx.compose.runtime.MutableState<String?>,
    private val productFocusRequester: FocusRequester,
) : () -> Unit {
    override fun invoke() {
        // The product comes first in the constructor but is passed last here, and the other
        // arguments keep constructor order; any change to addProduct's parameters must be matched
        // in this positional call.
        return addProduct(
            haptics,
            scope,
            productSearchGeneration,
            cart,
            productQuery,
            productResults,
            productError,
            productFocusRequester,
            product
        )
    }
}
