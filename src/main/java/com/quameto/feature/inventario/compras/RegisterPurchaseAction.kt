/*
 * Bundles everything registerPurchase needs into a suspend (CoroutineScope) -> Unit function
 * object. It holds four plain values fixed at construction, the repository, a step-change
 * callback, the focus manager and sixteen Compose MutableState holders. invoke forwards all of
 * them unchanged by name, so the action shares its state with whoever created those holders.
 */
package com.quameto.feature.inventario.compras

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

import com.quameto.core.network.FenixRepository

import kotlinx.coroutines.CoroutineScope

// Coroutine body that registers the new purchase.
internal class RegisterPurchaseAction(
    private val isAdmin: Boolean,
    private val selectedBranchId: Long?,
    private val paymentNeedsAccount: Boolean,
    private val paymentNeedsReference: Boolean,
    private val repository: FenixRepository,
    private val onPurchaseStepChange: (PurchaseStep) -> Unit,
    private val focusManager: FocusManager,
    private val registerLoading: MutableState<Boolean>,
    private val registerError: MutableState<String?>,
    private val successMessage: MutableState<String?>,
    private val successPdf: MutableState<String?>,
    private val supplier: MutableState<PurchaseSupplier?>,
    private val cart: MutableState<List<PurchaseLine>>,
    private val numeroDocumento: MutableState<String>,
    private val selectedAccountId: MutableState<Long?>,
    private val formaPago: MutableState<String>,
    private val referenciaPago: MutableState<String>,
    private val tipoComprobante: MutableState<String>,
    private val detalle: MutableState<String>,
    private val autorizacionSri: MutableState<String>,
    private val fechaFactura: MutableState<String>,
    private val productResults: MutableState<List<PurchaseProduct>>,
    private val productQuery: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * isAdmin, selectedBranchId and the two payment flags are plain values captured when the
     * action is built, not live states. If the branch or payment method changes afterwards, an
     * existing action still passes the old values, so it must be rebuilt to see them. The scope
     * argument is unused.
     */
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // The MutableState fields work the other way: registerPurchase receives the holders
        // themselves. Whatever it reads or writes through them is the current shared value at call
        // time, not a snapshot from construction.
        registerPurchase(
            isAdmin = isAdmin,
            selectedBranchId = selectedBranchId,
            paymentNeedsAccount = paymentNeedsAccount,
            paymentNeedsReference = paymentNeedsReference,
            repository = repository,
            onPurchaseStepChange = onPurchaseStepChange,
            focusManager = focusManager,
            registerLoading = registerLoading,
            registerError = registerError,
            successMessage = successMessage,
            successPdf = successPdf,
            supplier = supplier,
            cart = cart,
            numeroDocumento = numeroDocumento,
            selectedAccountId = selectedAccountId,
            formaPago = formaPago,
            referenciaPago = referenciaPago,
            tipoComprobante = tipoComprobante,
            detalle = detalle,
            autorizacionSri = autorizacionSri,
            fechaFactura = fechaFactura,
            productResults = productResults,
            productQuery = productQuery,
        )
    }
}
