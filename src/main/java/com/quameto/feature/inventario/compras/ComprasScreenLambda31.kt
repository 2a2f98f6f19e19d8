package com.quameto.feature.inventario.compras

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.hapticfeedback.HapticFeedback

import com.quameto.core.network.FenixRepository
import com.google.mlkit.vision.barcode.common.Barcode

import kotlinx.coroutines.CoroutineScope

// Barcode scan callback; hands the captured screen state on to the scan handler.
class ComprasScreenLambda31(
    val scope: CoroutineScope,
    val scannedCode: MutableState<String>,
    val scanDialogOpen: MutableState<Boolean>,
    val repository: FenixRepository,
    val feedback: HapticFeedback,
    val productQuery: MutableState<String>,
    val productResults: MutableState<List<PurchaseProduct>>,
    val cart: MutableState<List<PurchaseLine>>,
    val supplier: MutableState<PurchaseSupplier>,
    val requester: FocusRequester,
    val manager: FocusManager,
    val selectedBranchId: MutableState<Long?>,
    val branches: MutableState<List<PurchaseBranch>>,
    val session: MutableState<PurchaseSession>,
    val contextError: MutableState<String>,
    val loadingContext: MutableState<Boolean>,
    val registerLoading: MutableState<Boolean>,
    val registerError: MutableState<String>,
    val successMessage: MutableState<String>,
    val successPdf: MutableState<String>,
    val numeroDocumento: MutableState<String>,
    val selectedAccountId: MutableState<Long?>,
    val formaPago: MutableState<String>,
    val referenciaPago: MutableState<String>,
    val tipoComprobante: MutableState<String>,
) : (Barcode) -> Unit {
    /**
     * Called once per detected barcode, with the same captured MutableState holders each time, so
     * any write made by the handler is seen by the screen that owns them. Only the barcode varies
     * between calls; the other arguments are fixed when this object is built.
     */
    override fun invoke(p1: Barcode) {
        // Every holder is passed by reference rather than as its current value, so the handler
        // reads the state as it stands at scan time. Adding a parameter to onBarcodeScanned means
        // adding a matching field here as well.
        onBarcodeScanned(
            scope = scope,
            scannedCode = scannedCode,
            scanDialogOpen = scanDialogOpen,
            repository = repository,
            feedback = feedback,
            productQuery = productQuery,
            productResults = productResults,
            cart = cart,
            supplier = supplier,
            requester = requester,
            manager = manager,
            selectedBranchId = selectedBranchId,
            branches = branches,
            session = session,
            contextError = contextError,
            loadingContext = loadingContext,
            registerLoading = registerLoading,
            registerError = registerError,
            successMessage = successMessage,
            successPdf = successPdf,
            numeroDocumento = numeroDocumento,
            selectedAccountId = selectedAccountId,
            formaPago = formaPago,
            referenciaPago = referenciaPago,
            tipoComprobante = tipoComprobante,
            barcode = p1,
        )
    }
}
