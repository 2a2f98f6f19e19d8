/*
 * Binds one PDF request, with a fixed Android context, repository and path, into a suspend
 * (CoroutineScope) -> Unit function object.
 */
package com.quameto.feature.inventario.compras

import android.content.Context

import com.quameto.core.network.FenixRepository
import com.quameto.feature.shared.openFenixPdf

import kotlinx.coroutines.CoroutineScope

// Coroutine body that opens the PDF of a purchase.
internal class OpenPurchasePdfAction(
    private val context: Context,
    private val repository: FenixRepository,
    private val path: String,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Each run repeats the same openFenixPdf call with the literal "compra" as its last argument,
     * and the scope is unused.
     */
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        openFenixPdf(context, repository, path, "compra")
    }
}
