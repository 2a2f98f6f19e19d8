/*
 * Builds the purchases module with three tabs: entering a new purchase, listing past purchases
 * between two dates, and a summary dashboard. Each tab fetches JSON from the repository and maps
 * it to small data types. Screen state lives in MutableState holders created by the composables.
 * These are handed by reference to top-level functions and action classes, which write them from
 * coroutines launched on the composable's scope. Each search bumps a generation counter before its
 * request and drops answers whose counter is stale, so only the latest request updates the screen.
 */
package com.quameto.feature.inventario.compras

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import com.quameto.core.common.usd
import com.quameto.core.designsystem.ErrorText
import com.quameto.core.designsystem.FenixCard
import com.quameto.core.designsystem.LoadingButton
import com.quameto.core.network.FenixCallResult
import com.quameto.core.network.FenixRepository
import java.time.LocalDate
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Always four decimals with a dot, whatever the device locale; for example 1.5 becomes "1.5000".
 * This keeps the text readable by amount().
 */
internal fun costInput(value: Double): String = String.format(Locale.US, "%.4f", value)

/**
 * Always two decimals with a dot; for example 12.5 becomes "12.50".
 */
internal fun moneyInput(value: Double): String = String.format(Locale.US, "%.2f", value)

/**
 * Parses numbers typed by the user leniently. A comma works as the decimal separator, so " 3,5 "
 * gives 3.5. Blank or unparsable text gives 0.0 rather than failing, and the checks in
 * registerPurchase and NewProductForm treat that 0 as missing.
 */
private fun String.amount(): Double = trim().replace(',', '.').toDoubleOrNull() ?: 0.0

/**
 * A missing array counts as empty, and each element is read as an object; getJSONObject throws on
 * an entry that is not an object.
 */
private fun <T> JSONArray?.mapObjects(transform: (JSONObject) -> T): List<T> =
    if (this == null) emptyList() else (0 until length()).map { transform(getJSONObject(it)) }

/**
 * The label sits on the left and the usd-formatted amount on the right. strong makes both bold;
 * otherwise the amount is semibold and the label normal.
 */
@Composable
internal fun MoneyRow(label: String, value: Double, strong: Boolean = false) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, fontWeight = if (strong) FontWeight.Bold else FontWeight.Normal)
        Text(usd(value), fontWeight = if (strong) FontWeight.Bold else FontWeight.SemiBold)
    }
}

/**
 * The context state (session, branches and chosen branch) is held here, above the tabs, so it
 * survives tab switches. Each tab remembers its own state inside its content, and that state
 * starts over when the tab is left.
 */
@Composable
fun ComprasScreen(
    repository: FenixRepository,
    onOpenWeb: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Plain remember, so the tab returns to Nueva whenever this screen leaves composition.
    var tab by remember { mutableStateOf(PurchaseTab.Nueva) }
    val loadingContext = remember { mutableStateOf(false) }
    val contextError = remember { mutableStateOf<String?>(null) }
    val session = remember { mutableStateOf(PurchaseSession(false, null, "")) }
    val selectedBranchId = remember { mutableStateOf<Long?>(null) }
    val branches = remember { mutableStateOf<List<PurchaseBranch>>(emptyList()) }

    fun reloadContext() {
        // Launches LoadPurchaseContextAction on the screen's scope with the five shared states.
        // The same function is handed to the new-purchase tab as onReloadContext.
        scope.launch(block = LoadPurchaseContextAction(repository, loadingContext, contextError, session, selectedBranchId, branches))
    }
    // Keyed on repository: the context loads when the screen appears, and again only if a
    // different repository instance is passed.
    LaunchedEffect(repository) { reloadContext() }

    // Purchase documents open in the PDF viewer; any other path goes to the web.
    fun openPurchasePdf(path: String) {
        // The new-purchase tab and the history tab both receive this function as their open
        // callback.
        if ("/pdf/" in path) scope.launch(block = OpenPurchasePdfAction(context, repository, path)) else onOpenWeb(path)
    }

    Column(modifier.fillMaxSize()) {
        // The tab index is the enum ordinal, so the tab order follows PurchaseTab's declaration
        // order.
        TabRow(selectedTabIndex = tab.ordinal) {
            PurchaseTab.entries.forEach { item -> Tab(selected = item == tab, onClick = { tab = item }, text = { Text(item.label) }) }
        }
        when (tab) {
            // The state values are read here, so a finished context reload recomposes this tab
            // with the new session, branches and error.
            PurchaseTab.Nueva -> NewPurchaseContent(
                repository, session.value, branches.value, selectedBranchId.value, { selectedBranchId.value = it },
                loadingContext.value, contextError.value, ::reloadContext, ::openPurchasePdf,
            )
            PurchaseTab.Historial -> PurchaseHistoryContent(repository, ::openPurchasePdf)
            PurchaseTab.Resumen -> PurchaseSummaryContent(repository)
        }
    }
}

/** The session, the branches it may buy for and the branch chosen first. */
internal suspend fun loadContext(
    repository: FenixRepository,
    loadingContext: MutableState<Boolean>,
    contextError: MutableState<String?>,
    session: MutableState<PurchaseSession>,
    selectedBranchId: MutableState<Long?>,
    branches: MutableState<List<PurchaseBranch>>,
) {
    // The loading flag is raised and the old error cleared before the call. The flag is lowered
    // after either outcome.
    loadingContext.value = true
    contextError.value = null
    when (val result = repository.getJson("/api/compras/contexto")) {
        is FenixCallResult.Success -> {
            // A missing body or session falls back to empty objects. That gives a non-admin
            // session with no branch and an empty name, because optBoolean defaults to false,
            // optLong to 0 and optString to "".
            val json = result.response.jsonObject ?: JSONObject()
            val user = json.optJSONObject("session") ?: JSONObject()
            // A sucursal_id of 0 or less, or an absent one, becomes null, which means no home
            // branch.
            session.value = PurchaseSession(user.optBoolean("is_admin"), user.optLong("sucursal_id").takeIf { it > 0 }, user.optString("nombre"))
            branches.value = json.optJSONArray("sucursales").mapObjects { PurchaseBranch(it.getLong("id"), it.optString("nombre")) }
            // A branch the user already picked is kept across reloads. The session's branch
            // becomes the default only while nothing is chosen. On Failure, session, branches and
            // choice keep their previous values.
            selectedBranchId.value = selectedBranchId.value ?: session.value.sucursalId
        }
        is FenixCallResult.Failure -> contextError.value = result.message
    }
    loadingContext.value = false
}

/**
 * Works from the text fields through amount(), so blank or bad entries count as 0. The IVA rate
 * comes from each line's product. For example, 2 units at cost 10.00 with 15% IVA add 20.00 to the
 * subtotal and 3.00 to IVA, for a total of 23.00.
 */
internal fun purchaseTotals(cart: List<PurchaseLine>): Totals {
    val subtotal = cart.sumOf { it.cantidad.amount() * it.costo.amount() }
    val iva = cart.sumOf { it.cantidad.amount() * it.costo.amount() * it.product.iva / 100.0 }
    return Totals(subtotal, iva, subtotal + iva)
}

/**
 * The barcode is preferred as the code; the internal code is used when the barcode is blank. The
 * unit defaults to UNIDAD and missing numbers to 0.0, and getLong makes id required.
 */
private fun productOf(json: JSONObject) = PurchaseProduct(
    id = json.getLong("id"),
    nombre = json.optString("nombre"),
    codigo = json.optString("codigo_barras").ifBlank { json.optString("codigo") },
    unidad = json.optString("unidad", "UNIDAD"),
    costo = json.optDouble("costo", 0.0),
    precio = json.optDouble("precio", 0.0),
    precioMayorista = json.optDouble("precio_mayorista", 0.0),
    iva = json.optDouble("iva", 0.0),
    stock = json.optDouble("stock", 0.0),
)

/** Adds the product to the cart (one more unit when it is there) and clears the search. */
internal fun addProduct(
    haptics: HapticFeedback,
    scope: CoroutineScope,
    productSearchGeneration: MutableState<Int>,
    cart: MutableState<List<PurchaseLine>>,
    productQuery: MutableState<String>,
    productResults: MutableState<List<PurchaseProduct>>,
    productError: MutableState<String?>,
    productFocusRequester: FocusRequester,
    product: PurchaseProduct,
) {
    // Bumping the generation makes any search or code lookup still in flight discard its answer,
    // so it cannot refill the results cleared below.
    productSearchGeneration.value += 1
    // The cart holds at most one line per product id; adding a product that is already there
    // raises that line's quantity instead of adding a second line.
    val index = cart.value.indexOfFirst { it.product.id == product.id }
    // The quantity text is parsed, raised by 1 and written back without a decimal point when the
    // result is whole. For example, "2" becomes "3", "1,5" becomes "2.5", and unparsable text
    // counts as 0 and becomes "1".
    cart.value = if (index < 0) cart.value + PurchaseLine(product) else cart.value.mapIndexed { i, line ->
        if (i == index) line.copy(cantidad = (line.cantidad.amount() + 1).let { if (it % 1.0 == 0.0) it.toLong().toString() else it.toString() }) else line
    }
    productQuery.value = ""
    productResults.value = emptyList()
    productError.value = null
    haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    // Focus returns to the search field from a new coroutine. runCatching absorbs the exception
    // requestFocus throws when the requester is not attached to any field.
    scope.launch { runCatching { productFocusRequester.requestFocus() } }
}

/**
 * Copies the line's four text values into the shared editor fields and marks the line by product
 * id. Because the fields are shared, only one line is edited at a time, and opening another line
 * replaces any pending edits. Focus is cleared first.
 */
internal fun openProductEditor(
    focusManager: FocusManager,
    editingProductId: MutableState<Long?>,
    editCantidad: MutableState<String>,
    editCosto: MutableState<String>,
    editPrecio: MutableState<String>,
    editMayorista: MutableState<String>,
    line: PurchaseLine,
) {
    focusManager.clearFocus()
    editingProductId.value = line.product.id
    editCantidad.value = line.cantidad
    editCosto.value = line.costo
    editPrecio.value = line.precio
    editMayorista.value = line.precioMayorista
}

/** Removes the line and keeps it, with its place, so "Deshacer" can put it back. */
internal fun removeProduct(
    haptics: HapticFeedback,
    scope: CoroutineScope,
    cart: MutableState<List<PurchaseLine>>,
    removedCartLine: MutableState<RemovedCartLine?>,
    productId: Long,
) {
    // An id that is not in the cart changes nothing.
    val index = cart.value.indexOfFirst { it.product.id == productId }
    if (index < 0) return
    // Only the latest removal is kept, so a second removal replaces the first in the undo slot.
    removedCartLine.value = RemovedCartLine(cart.value[index], index)
    cart.value = cart.value.filterIndexed { i, _ -> i != index }
    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
}

/** Products by name (text search); the first result can be added with Done. */
internal class SearchProductsAction(
    private val query: String,
    private val repository: FenixRepository,
    private val productQuery: MutableState<String>,
    private val productResults: MutableState<List<PurchaseProduct>>,
    private val productError: MutableState<String?>,
    private val productSearchGeneration: MutableState<Int>,
    private val productLoading: MutableState<Boolean>,
    private val haptics: HapticFeedback,
    private val scope: CoroutineScope,
    private val cart: MutableState<List<PurchaseLine>>,
    private val productFocusRequester: FocusRequester,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Runs on the launching scope; productLoading, productResults and productError are the only
     * states it writes.
     */
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // A blank query returns before touching any state, leaving earlier results and errors as
        // they were.
        if (query.isBlank()) return
        // The pre-increment records this request's number. A later search, lookup or addProduct
        // raises the counter. The check after the request then returns without touching the
        // results, the error or the loading flag.
        val generation = ++productSearchGeneration.value
        productLoading.value = true
        // The query is sent exactly as given, without trimming.
        val result = repository.getJson("/productos/buscar", mapOf("q" to query, "view" to "full", "exact" to "0"))
        if (generation != productSearchGeneration.value) return
        productLoading.value = false
        when (result) {
            is FenixCallResult.Success -> {
                productResults.value = result.response.jsonObject?.optJSONArray("productos").mapObjects(::productOf)
                // An empty answer becomes an error naming the query, while an answer with products
                // clears the error.
                productError.value = if (productResults.value.isEmpty()) "Sin productos para \"$query\"." else null
            }
            is FenixCallResult.Failure -> productError.value = result.message
        }
    }
}

/**
 * A code looked up exactly: the product goes to the cart, or an unknown code opens the new
 * product form with a category suggested from the code.
 */
internal class LookUpProductCodeAction(
    private val code: String,
    private val productLoading: MutableState<Boolean>,
    private val repository: FenixRepository,
    private val haptics: HapticFeedback,
    private val scope: CoroutineScope,
    private val productSearchGeneration: MutableState<Int>,
    private val cart: MutableState<List<PurchaseLine>>,
    private val productQuery: MutableState<String>,
    private val productResults: MutableState<List<PurchaseProduct>>,
    private val productError: MutableState<String?>,
    private val productFocusRequester: FocusRequester,
    private val focusManager: FocusManager,
    private val creatingBarcode: MutableState<String?>,
    private val newProductName: MutableState<String>,
    private val newProductCategory: MutableState<String>,
    private val newProductSubcategory: MutableState<String>,
    private val newProductCategoryManual: MutableState<Boolean>,
    private val newProductCost: MutableState<String>,
    private val newProductPvp: MutableState<String>,
    private val newProductWholesale: MutableState<String>,
    private val newProductIva: MutableState<String>,
    private val newProductUnit: MutableState<String>,
    private val newProductCreating: MutableState<Boolean>,
    private val newProductError: MutableState<String?>,
    private val newProductCategoryLoading: MutableState<Boolean>,
    private val newProductSuggestionGeneration: MutableState<Int>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Shares the product generation counter with text search and addProduct, so the latest of them
     * wins.
     */
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        val generation = ++productSearchGeneration.value
        productLoading.value = true
        // exact=1 is sent, but the answer is still matched against the code below.
        val result = repository.getJson("/productos/buscar", mapOf("q" to code, "view" to "full", "exact" to "1"))
        if (generation != productSearchGeneration.value) return
        productLoading.value = false
        // The typed code is the product's barcode or its internal code.
        val found = (result as? FenixCallResult.Success)?.response?.jsonObject?.optJSONArray("productos").mapObjects { it }
            .firstOrNull { json -> listOf("codigo_barras", "codigo").any { json.optString(it).equals(code, true) } }?.let(::productOf)
        // The order matters. A Failure shows its message. Otherwise a product whose codigo_barras
        // or codigo equals the code, ignoring case, is added, so code abc123 matches ABC123. A
        // Success with no match, including an empty or missing array, opens the new-product form.
        when {
            result is FenixCallResult.Failure -> productError.value = result.message
            found != null -> addProduct(haptics, scope, productSearchGeneration, cart, productQuery, productResults, productError, productFocusRequester, found)
            else -> {
                // Setting creatingBarcode is what makes the form appear, and it also triggers the
                // category suggestion. IVA 15 and unit UNIDAD match the initial values in
                // NewPurchaseContent. Resetting the manual flag lets the name-based suggestion
                // fill the category again.
                focusManager.clearFocus()
                creatingBarcode.value = code
                newProductName.value = ""
                newProductCost.value = ""
                newProductPvp.value = ""
                newProductWholesale.value = ""
                newProductIva.value = "15"
                newProductUnit.value = "UNIDAD"
                newProductError.value = null
                newProductCategoryManual.value = false
                // The message stays under the search field while the form is open.
                productError.value = "El código $code no existe. Créalo para agregarlo."
            }
        }
    }
}

/** Scans a code with Google's code scanner and looks it up exactly. */
internal fun startBarcodeScan(
    focusManager: FocusManager,
    barcodeScanner: GmsBarcodeScanner,
    productSearchGeneration: MutableState<Int>,
    productQuery: MutableState<String>,
    productResults: MutableState<List<PurchaseProduct>>,
    productError: MutableState<String?>,
    productLoading: MutableState<Boolean>,
    scope: CoroutineScope,
    repository: FenixRepository,
    haptics: HapticFeedback,
    cart: MutableState<List<PurchaseLine>>,
    productFocusRequester: FocusRequester,
    creatingBarcode: MutableState<String?>,
    newProductName: MutableState<String>,
    newProductCategory: MutableState<String>,
    newProductSubcategory: MutableState<String>,
    newProductCategoryManual: MutableState<Boolean>,
    newProductCost: MutableState<String>,
    newProductPvp: MutableState<String>,
    newProductWholesale: MutableState<String>,
    newProductIva: MutableState<String>,
    newProductUnit: MutableState<String>,
    newProductCreating: MutableState<Boolean>,
    newProductError: MutableState<String?>,
    newProductCategoryLoading: MutableState<Boolean>,
    newProductSuggestionGeneration: MutableState<Int>,
) {
    // Focus is cleared before the scanner opens.
    focusManager.clearFocus()
    // startScan returns a Play services Task, and these listeners run on the main thread. A
    // cancelled scan reaches neither listener, so it leaves the screen unchanged.
    barcodeScanner.startScan()
        .addOnSuccessListener { barcode ->
            val code = barcode.rawValue?.trim().orEmpty()
            if (code.isBlank()) {
                productError.value = "El código escaneado está vacío."
                return@addOnSuccessListener
            }
            // The scanned code appears in the search field before the exact lookup, and addProduct
            // clears it again when the code is found.
            productQuery.value = code
            scope.launch(
                block = LookUpProductCodeAction(
                    code, productLoading, repository, haptics, scope, productSearchGeneration, cart, productQuery, productResults, productError,
                    productFocusRequester, focusManager, creatingBarcode, newProductName, newProductCategory, newProductSubcategory,
                    newProductCategoryManual, newProductCost, newProductPvp, newProductWholesale, newProductIva, newProductUnit,
                    newProductCreating, newProductError, newProductCategoryLoading, newProductSuggestionGeneration,
                )
            )
        }
        .addOnFailureListener { productError.value = it.message ?: "No se pudo abrir el lector de código de barras." }
}

/**
 * Validates the purchase (sending the user back to the step to fix), posts it, and on success
 * shows its message and PDF and starts a new purchase.
 */
internal suspend fun registerPurchase(
    isAdmin: Boolean,
    selectedBranchId: Long?,
    paymentNeedsAccount: Boolean,
    paymentNeedsReference: Boolean,
    repository: FenixRepository,
    onPurchaseStepChange: (PurchaseStep) -> Unit,
    focusManager: FocusManager,
    registerLoading: MutableState<Boolean>,
    registerError: MutableState<String?>,
    successMessage: MutableState<String?>,
    successPdf: MutableState<String?>,
    supplier: MutableState<PurchaseSupplier?>,
    cart: MutableState<List<PurchaseLine>>,
    numeroDocumento: MutableState<String>,
    selectedAccountId: MutableState<Long?>,
    formaPago: MutableState<String>,
    referenciaPago: MutableState<String>,
    tipoComprobante: MutableState<String>,
    detalle: MutableState<String>,
    autorizacionSri: MutableState<String>,
    fechaFactura: MutableState<String>,
    productResults: MutableState<List<PurchaseProduct>>,
    productQuery: MutableState<String>,
) {
    // Focus is cleared before validation.
    focusManager.clearFocus()
    // The checks run in this order and only the first failure is reported, together with a jump to
    // its step. For example, a missing supplier and an empty cart report only the supplier and
    // move to Cabecera. Quantities go through amount(), so "abc" counts as 0 and fails the third
    // check.
    val problem = when {
        supplier.value == null -> PurchaseStep.Cabecera to "Seleccione el proveedor."
        cart.value.isEmpty() -> PurchaseStep.Productos to "Agregue al menos un producto."
        cart.value.any { it.cantidad.amount() <= 0.0 } -> PurchaseStep.Productos to "Las cantidades deben ser mayores a 0."
        // Both payment flags come from the caller, so non-admins never fail these two checks.
        paymentNeedsAccount && selectedAccountId.value == null -> PurchaseStep.Pago to "Seleccione la cuenta de pago."
        paymentNeedsReference && referenciaPago.value.isBlank() -> PurchaseStep.Pago to "Ingrese la referencia del pago."
        else -> null
    }
    // On a validation failure the loading flag is never raised and no request is made.
    if (problem != null) {
        registerError.value = problem.second
        onPurchaseStepChange(problem.first)
        return
    }
    registerLoading.value = true
    registerError.value = null
    // supplier is non-null here because the first check returns otherwise. Text fields are trimmed
    // and numbers go through amount(), so a blank price is sent as 0.0. A missing branch or
    // account is sent as JSON null rather than left out.
    val payload = JSONObject()
        .put("proveedor_id", supplier.value!!.id)
        .put("sucursal_id", selectedBranchId ?: JSONObject.NULL)
        .put("tipo_comprobante", tipoComprobante.value)
        .put("numero_documento", numeroDocumento.value.trim())
        .put("fecha", fechaFactura.value.trim())
        .put("autorizacion_sri", autorizacionSri.value.trim())
        .put("detalle", detalle.value.trim())
        // A user who is not an administrator pays in cash from the branch's petty cash.
        .put("forma_pago", if (isAdmin) formaPago.value else "EFECTIVO")
        .put("origen_pago", if (isAdmin) "CUENTA" else "CAJA_CHICA")
        .put("cuenta_id", if (isAdmin) selectedAccountId.value ?: JSONObject.NULL else JSONObject.NULL)
        .put("referencia", referenciaPago.value.trim())
        .put("productos", JSONArray(cart.value.map { line ->
            JSONObject().put("producto_id", line.product.id).put("cantidad", line.cantidad.amount()).put("costo", line.costo.amount())
                .put("precio", line.precio.amount()).put("precio_mayorista", line.precioMayorista.amount())
        }))
    // Posts the payload built above.
    when (val result = repository.postJson("/api/compras/registrar", payload)) {
        is FenixCallResult.Success -> {
            // The server's message takes precedence over the default text, and pdf_url is kept
            // only when it is non-blank.
            successMessage.value = result.response.message ?: "Compra registrada."
            successPdf.value = result.response.jsonObject?.optString("pdf_url")?.takeIf { it.isNotBlank() }
            // Only the fields specific to this purchase are cleared. Document type, date, payment
            // method, account and branch stay, so the next purchase starts with them filled.
            supplier.value = null
            cart.value = emptyList()
            numeroDocumento.value = ""
            referenciaPago.value = ""
            detalle.value = ""
            autorizacionSri.value = ""
            productResults.value = emptyList()
            productQuery.value = ""
            // After a success the wizard returns to the first step.
            onPurchaseStepChange(PurchaseStep.Cabecera)
        }
        is FenixCallResult.Failure -> registerError.value = result.message
    }
    // The loading flag is lowered after both outcomes.
    registerLoading.value = false
}

/**
 * Owns all the state of the new-purchase wizard and draws one step at a time inside a single
 * LazyColumn. The card helpers receive the MutableState objects themselves so that they can write
 * back. Everything is remembered here, so leaving the tab starts a fresh purchase.
 */
@Composable
private fun NewPurchaseContent(
    repository: FenixRepository,
    session: PurchaseSession,
    branches: List<PurchaseBranch>,
    selectedBranchId: Long?,
    onBranchSelected: (Long) -> Unit,
    loadingContext: Boolean,
    contextError: String?,
    onReloadContext: () -> Unit,
    onOpenWeb: (String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val haptics = LocalHapticFeedback.current
    val focusManager = LocalFocusManager.current
    val productFocusRequester = remember { FocusRequester() }
    // The scanner client is created once and reused for every scan while this tab stays composed.
    val barcodeScanner = remember { GmsBarcodeScanning.getClient(context) }
    var step by remember { mutableStateOf(PurchaseStep.Cabecera) }
    val successMessage = remember { mutableStateOf<String?>(null) }
    val successPdf = remember { mutableStateOf<String?>(null) }
    val supplier = remember { mutableStateOf<PurchaseSupplier?>(null) }
    val supplierSearchGeneration = remember { mutableStateOf(0) }
    val supplierQuery = remember { mutableStateOf("") }
    val supplierResults = remember { mutableStateOf<List<PurchaseSupplier>>(emptyList()) }
    val supplierError = remember { mutableStateOf<String?>(null) }
    val supplierLoading = remember { mutableStateOf(false) }
    val selectedAccountId = remember { mutableStateOf<Long?>(null) }
    val showAccounts = remember { mutableStateOf(false) }
    val tipoComprobante = remember { mutableStateOf("FACTURA") }
    val numeroDocumento = remember { mutableStateOf("") }
    // The invoice date defaults to today in ISO yyyy-MM-dd form, as LocalDate.toString produces
    // it.
    val fechaFactura = remember { mutableStateOf(LocalDate.now().toString()) }
    val showAdvancedDocument = remember { mutableStateOf(false) }
    val autorizacionSri = remember { mutableStateOf("") }
    val detalle = remember { mutableStateOf("") }
    val productQuery = remember { mutableStateOf("") }
    val productLoading = remember { mutableStateOf(false) }
    val productSearchGeneration = remember { mutableStateOf(0) }
    val cart = remember { mutableStateOf<List<PurchaseLine>>(emptyList()) }
    val productResults = remember { mutableStateOf<List<PurchaseProduct>>(emptyList()) }
    val productError = remember { mutableStateOf<String?>(null) }
    val creatingBarcode = remember { mutableStateOf<String?>(null) }
    val newProductName = remember { mutableStateOf("") }
    val newProductCategory = remember { mutableStateOf("") }
    val newProductSubcategory = remember { mutableStateOf("") }
    val newProductCategoryManual = remember { mutableStateOf(false) }
    val newProductCost = remember { mutableStateOf("") }
    val newProductPvp = remember { mutableStateOf("") }
    val newProductWholesale = remember { mutableStateOf("") }
    // These defaults match the ones LookUpProductCodeAction restores each time it opens the form.
    val newProductIva = remember { mutableStateOf("15") }
    val newProductUnit = remember { mutableStateOf("UNIDAD") }
    val newProductCreating = remember { mutableStateOf(false) }
    val newProductError = remember { mutableStateOf<String?>(null) }
    val newProductCategoryLoading = remember { mutableStateOf(false) }
    val newProductSuggestionGeneration = remember { mutableStateOf(0) }
    val removedCartLine = remember { mutableStateOf<RemovedCartLine?>(null) }
    val editingProductId = remember { mutableStateOf<Long?>(null) }
    val editCantidad = remember { mutableStateOf("") }
    val editCosto = remember { mutableStateOf("") }
    val editPrecio = remember { mutableStateOf("") }
    val editMayorista = remember { mutableStateOf("") }
    val formaPago = remember { mutableStateOf("EFECTIVO") }
    val referenciaPago = remember { mutableStateOf("") }
    val registerLoading = remember { mutableStateOf(false) }
    val registerError = remember { mutableStateOf<String?>(null) }
    val accountsLoading = remember { mutableStateOf(false) }
    val accounts = remember { mutableStateOf<List<PurchaseAccount>>(emptyList()) }
    val isAdmin = session.isAdmin
    // Only admins choose the payment method, and for them every method except CREDITO needs an
    // account. Non-admins never need an account or a reference, which matches the cash payload
    // registerPurchase sends for them.
    val paymentNeedsAccount = isAdmin && formaPago.value != "CREDITO"
    // A reference is required only for an admin paying by TRANSFERENCIA, DEUNA, TARJETA or CHEQUE.
    val paymentNeedsReference = isAdmin && formaPago.value in setOf("TRANSFERENCIA", "DEUNA", "TARJETA", "CHEQUE")

    // The branch's accounts for the payment method; the first is proposed.
    LaunchedEffect(isAdmin, selectedBranchId, formaPago.value) {
        // The effect restarts whenever the admin flag, branch or method changes, which cancels the
        // previous fetch. When no account is needed it returns early and leaves the old list in
        // place.
        if (!paymentNeedsAccount) return@LaunchedEffect
        accountsLoading.value = true
        // A null branch is sent as an empty sucursal_id.
        val result = repository.getJson("/api/compras/cuentas-pago", mapOf("sucursal_id" to selectedBranchId?.toString().orEmpty(), "forma_pago" to formaPago.value))
        // A failed request empties the list: the cast yields null, and mapObjects turns that null
        // into an empty list.
        accounts.value = (result as? FenixCallResult.Success)?.response?.jsonObject?.optJSONArray("cuentas").mapObjects { PurchaseAccount(it.getLong("id"), it.optString("nombre")) }
        // The chosen account survives if it is still offered. Otherwise the first account is
        // proposed, or null when there is none.
        if (accounts.value.none { it.id == selectedAccountId.value }) selectedAccountId.value = accounts.value.firstOrNull()?.id
        accountsLoading.value = false
    }
    // The category is suggested from the new product's name until the user picks one.
    LaunchedEffect(newProductName.value, creatingBarcode.value) {
        // Runs only while the form is open, the user has not typed a category, and the trimmed
        // name has at least 3 characters. For example, "Ar" asks nothing and "Arr" asks. Each
        // keystroke restarts the effect.
        if (creatingBarcode.value == null || newProductCategoryManual.value || newProductName.value.trim().length < 3) return@LaunchedEffect
        // The counter drops a suggestion that arrives after a newer one has started.
        val generation = ++newProductSuggestionGeneration.value
        newProductCategoryLoading.value = true
        val result = repository.getJson("/api/productos/sugerir-categoria", mapOf("nombre" to newProductName.value.trim()))
        if (generation != newProductSuggestionGeneration.value) return@LaunchedEffect
        (result as? FenixCallResult.Success)?.response?.jsonObject?.let {
            newProductCategory.value = it.optString("categoria")
            newProductSubcategory.value = it.optString("subcategoria")
        }
        newProductCategoryLoading.value = false
    }

    LazyColumn(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The chips allow jumping to any step in any order; the purchase is validated only
                // when it is registered.
                PurchaseStep.entries.forEach { item ->
                    FilterChip(selected = item == step, onClick = { step = item }, label = { Text("${item.number}. ${item.label}") })
                }
            }
        }
        when (step) {
            PurchaseStep.Cabecera -> {
                item {
                    PurchaseHeaderCard(
                        loadingContext, contextError, onReloadContext, scope, repository, successMessage, successPdf, onOpenWeb, supplier,
                        supplierSearchGeneration, supplierQuery, supplierResults, supplierError, supplierLoading,
                    )(this)
                }
                // A matching supplier becomes one full-width button, showing the non-null parts of
                // its name, contact and phone.
                items(supplierResults.value, key = { it.id }) { found ->
                    OutlinedButton(
                        onClick = SelectSupplierClick(found, supplierSearchGeneration, supplier, supplierQuery, supplierResults, supplierError),
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(listOfNotNull(found.nombre, found.contacto, found.telefono).joinToString(" · ")) }
                }
                item {
                    FenixCard(title = "Documento") {
                        // The selected branch object is looked up here and is null when the chosen
                        // id is not in the list.
                        PurchaseDocumentFields(
                            isAdmin, branches, branches.firstOrNull { it.id == selectedBranchId }, selectedBranchId, onBranchSelected, selectedAccountId,
                            showAccounts, tipoComprobante, numeroDocumento, fechaFactura, showAdvancedDocument, autorizacionSri, detalle,
                        )()
                        Button(onClick = { step = PurchaseStep.Productos }, modifier = Modifier.fillMaxWidth()) { Text("Siguiente: productos") }
                    }
                }
            }
            PurchaseStep.Productos -> {
                item {
                    ProductEntryCard(
                        scope, repository, haptics, focusManager, productFocusRequester, barcodeScanner, productQuery, productLoading, productSearchGeneration,
                        cart, productResults, productError, creatingBarcode, newProductName, newProductCategory, newProductSubcategory, newProductCategoryManual,
                        newProductCost, newProductPvp, newProductWholesale, newProductIva, newProductUnit, newProductCreating, newProductError,
                        newProductCategoryLoading, newProductSuggestionGeneration,
                    )(this)
                }
                // The form shows whenever a code is waiting to be created. On success it closes,
                // and the new product goes through addProduct like a found one.
                creatingBarcode.value?.let { code ->
                    item {
                        NewProductForm(
                            code, repository, scope, newProductName, newProductCategory, newProductSubcategory, newProductCategoryManual, newProductCost,
                            newProductPvp, newProductWholesale, newProductIva, newProductUnit, newProductCreating, newProductError, newProductCategoryLoading,
                        ) { created ->
                            creatingBarcode.value = null
                            addProduct(haptics, scope, productSearchGeneration, cart, productQuery, productResults, productError, productFocusRequester, created)
                        }
                    }
                }
                // Each search result is a button that adds that product to the cart.
                items(productResults.value, key = { it.id }) { product ->
                    OutlinedButton(
                        onClick = AddProductClick(product, haptics, scope, productSearchGeneration, cart, productQuery, productResults, productError, productFocusRequester),
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("+ ${product.nombre} · costo ${usd(product.costo)}") }
                }
                // The undo button stays until it is used. Reinsertion limits the saved index to
                // the current size; for example, a line saved at index 3 goes to the end of a cart
                // that now holds 2 lines.
                removedCartLine.value?.let { removed ->
                    item {
                        TextButton(onClick = {
                            cart.value = cart.value.toMutableList().apply { add(removed.index.coerceAtMost(size), removed.line) }
                            removedCartLine.value = null
                        }) { Text("Deshacer: ${removed.line.product.nombre}") }
                    }
                }
                items(cart.value, key = { it.product.id }) { line ->
                    FenixCard(title = line.product.nombre, subtitle = "${line.cantidad} × ${line.costo}") {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            TextButton(onClick = EditLineClick(line, focusManager, editingProductId, editCantidad, editCosto, editPrecio, editMayorista)) { Text("Editar") }
                            TextButton(onClick = RemoveLineClick(line, haptics, scope, cart, removedCartLine)) { Text("Quitar ${line.product.nombre}") }
                        }
                        // Only the line whose id matches the editor shows the fields. Aplicar
                        // copies the four texts back without checking them, and amount() later
                        // reads bad text as 0.
                        if (editingProductId.value == line.product.id) {
                            listOf(editCantidad to "Cantidad", editCosto to "Costo", editPrecio to "PVP", editMayorista to "Precio mayorista").forEach { (state, label) ->
                                OutlinedTextField(state.value, { state.value = it }, label = { Text(label) }, singleLine = true, modifier = Modifier.fillMaxWidth())
                            }
                            Button(onClick = {
                                cart.value = cart.value.map {
                                    if (it.product.id == line.product.id) it.copy(cantidad = editCantidad.value, costo = editCosto.value, precio = editPrecio.value, precioMayorista = editMayorista.value) else it
                                }
                                editingProductId.value = null
                            }) { Text("Aplicar") }
                        }
                    }
                }
                // Moves to the payment step; nothing is checked here.
                item { Button(onClick = { step = PurchaseStep.Pago }, modifier = Modifier.fillMaxWidth()) { Text("Siguiente: pago") } }
            }
            PurchaseStep.Pago -> {
                item {
                    PaymentCard(
                        isAdmin, accounts.value.firstOrNull { it.id == selectedAccountId.value }, paymentNeedsReference, formaPago, selectedAccountId,
                        showAccounts, referenciaPago, registerError, accountsLoading, accounts,
                    )(this)
                }
                item {
                    // Totals are recomputed from the cart on every composition of this item.
                    val totals = purchaseTotals(cart.value)
                    FenixCard(title = "Totales") {
                        MoneyRow("Subtotal", totals.subtotal)
                        MoneyRow("IVA", totals.iva)
                        MoneyRow("Total", totals.total, strong = true)
                        LoadingButton("Registrar compra", registerLoading.value, Modifier.fillMaxWidth()) {
                            // The step setter goes in as a lambda, since step is a local delegated
                            // variable that code outside this composable cannot assign.
                            scope.launch(
                                block = RegisterPurchaseAction(
                                    isAdmin, selectedBranchId, paymentNeedsAccount, paymentNeedsReference, repository, { step = it }, focusManager,
                                    registerLoading, registerError, successMessage, successPdf, supplier, cart, numeroDocumento, selectedAccountId,
                                    formaPago, referenciaPago, tipoComprobante, detalle, autorizacionSri, fechaFactura, productResults, productQuery,
                                )
                            )
                        }
                    }
                }
            }
        }
        // On the Pago step, registerError is passed to PaymentCard instead of being drawn here.
        if (step != PurchaseStep.Pago) item { ErrorText(registerError.value) }
    }
}

/** A product for a code the catalog does not know; it joins the purchase once created. */
@Composable
private fun NewProductForm(
    code: String,
    repository: FenixRepository,
    scope: CoroutineScope,
    name: MutableState<String>,
    category: MutableState<String>,
    subcategory: MutableState<String>,
    categoryManual: MutableState<Boolean>,
    cost: MutableState<String>,
    pvp: MutableState<String>,
    wholesale: MutableState<String>,
    iva: MutableState<String>,
    unit: MutableState<String>,
    creating: MutableState<Boolean>,
    error: MutableState<String?>,
    categoryLoading: MutableState<Boolean>,
    onCreated: (PurchaseProduct) -> Unit,
) {
    // Each field writes its own MutableState, and the shared states let LookUpProductCodeAction
    // reset them between codes.
    FenixCard(title = "Nuevo producto", subtitle = "Código $code") {
        OutlinedTextField(name.value, { name.value = it }, label = { Text("Nombre del producto") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        // Typing in the category or subcategory sets the manual flag, which stops the name-based
        // suggestion from overwriting the user's choice.
        OutlinedTextField(category.value, { category.value = it; categoryManual.value = true }, label = { Text(if (categoryLoading.value) "Categoría (sugiriendo…)" else "Categoría") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(subcategory.value, { subcategory.value = it; categoryManual.value = true }, label = { Text("Subcategoría") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        listOf(cost to "Costo", pvp to "PVP", wholesale to "Precio mayorista", iva to "IVA %", unit to "Unidad").forEach { (state, label) ->
            OutlinedTextField(state.value, { state.value = it }, label = { Text(label) }, singleLine = true, modifier = Modifier.fillMaxWidth())
        }
        ErrorText(error.value)
        LoadingButton("Crear producto", creating.value, Modifier.fillMaxWidth()) {
            // A name and a positive cost and PVP are required. Wholesale and IVA may be blank, and
            // are then sent as 0.0.
            if (name.value.isBlank() || cost.value.amount() <= 0.0 || pvp.value.amount() <= 0.0) {
                error.value = "Ingrese nombre, costo y PVP."
                return@LoadingButton
            }
            // The creating flag is raised before the launch and lowered after either outcome.
            creating.value = true
            scope.launch {
                val payload = JSONObject().put("codigo_barras", code).put("nombre", name.value.trim()).put("categoria", category.value.trim())
                    .put("subcategoria", subcategory.value.trim()).put("costo", cost.value.amount()).put("precio", pvp.value.amount())
                    .put("precio_mayorista", wholesale.value.amount()).put("iva", iva.value.amount()).put("unidad", unit.value.trim())
                // onCreated runs only when the response holds a producto object.
                when (val result = repository.postJson("/api/productos/crear", payload)) {
                    is FenixCallResult.Success -> result.response.jsonObject?.optJSONObject("producto")?.let { onCreated(productOf(it)) }
                    is FenixCallResult.Failure -> error.value = result.message
                }
                creating.value = false
            }
        }
    }
}

@Composable
private fun PurchaseHistoryContent(repository: FenixRepository, onOpenWeb: (String) -> Unit, modifier: Modifier = Modifier) {
    val scope = rememberCoroutineScope()
    // The range defaults to the first day of the current month through today, both as ISO text.
    val from = remember { mutableStateOf(LocalDate.now().withDayOfMonth(1).toString()) }
    val to = remember { mutableStateOf(LocalDate.now().toString()) }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val purchases = remember { mutableStateOf<List<PurchaseHistoryItem>>(emptyList()) }
    val totals = remember { mutableStateOf(PurchaseHistoryTotals()) }
    LazyColumn(modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The filter card receives every state the filter writes.
        item { PurchaseHistoryFilterCard(scope, repository, from, to, loading, error, purchases, totals)(this) }
        item { PurchaseHistoryTotalsCard(totals, purchases)(this) }
        // Purchases are keyed by id, and tapping a card runs OpenPurchaseClick with the open
        // callback.
        items(purchases.value, key = { it.id }) { purchase ->
            FenixCard(
                title = "${purchase.numero} · ${purchase.proveedor}",
                subtitle = "${purchase.fecha} · ${purchase.sucursal} · ${purchase.tipo} · ${purchase.estado}",
                modifier = Modifier.clickable(onClick = OpenPurchaseClick(onOpenWeb, purchase)),
            ) { MoneyRow("Total", purchase.total, strong = true) }
        }
    }
}

/** The purchases between two dates, with their totals. */
internal class FilterPurchasesAction(
    private val repository: FenixRepository,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val from: MutableState<String>,
    private val to: MutableState<String>,
    private val purchases: MutableState<List<PurchaseHistoryItem>>,
    private val totals: MutableState<PurchaseHistoryTotals>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // The loading flag is raised and the old error cleared before the request.
        loading.value = true
        error.value = null
        // The dates are sent as trimmed text and are not validated here.
        when (val result = repository.getJson("/api/compras/filtrar", mapOf("fecha_inicio" to from.value.trim(), "fecha_fin" to to.value.trim()))) {
            is FenixCallResult.Success -> {
                val json = result.response.jsonObject ?: JSONObject()
                // A missing array gives an empty list and missing totals give zeros. On Failure
                // the previous list and totals stay.
                purchases.value = json.optJSONArray("compras").mapObjects {
                    PurchaseHistoryItem(it.getLong("id"), it.optString("fecha"), it.optString("proveedor"), it.optString("sucursal"), it.optString("numero"), it.optString("tipo"), it.optString("estado"), it.optDouble("total", 0.0))
                }
                val t = json.optJSONObject("totales") ?: JSONObject()
                totals.value = PurchaseHistoryTotals(t.optDouble("subtotal", 0.0), t.optDouble("iva", 0.0), t.optDouble("total", 0.0))
            }
            is FenixCallResult.Failure -> error.value = result.message
        }
        loading.value = false
    }
}

@Composable
private fun PurchaseSummaryContent(repository: FenixRepository) {
    var dashboard by remember { mutableStateOf<PurchaseDashboard?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // The summary loads once each time this tab enters composition, and again only for a different
    // repository.
    LaunchedEffect(repository) {
        when (val result = repository.getJson("/api/compras/resumen")) {
            is FenixCallResult.Success -> dashboard = (result.response.jsonObject ?: JSONObject()).let { json ->
                PurchaseDashboard(
                    json.optDouble("total_compras", 0.0), json.optInt("numero_compras"), json.optDouble("ticket_promedio", 0.0),
                    json.optString("mejor_proveedor").ifBlank { "—" },
                    json.optJSONArray("top_proveedores").mapObjects { it.optString("proveedor") to it.optDouble("total", 0.0) },
                )
            }
            is FenixCallResult.Failure -> error = result.message
        }
    }
    LazyColumn(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            FenixCard(title = "Resumen de compras") {
                // The error and the dashboard are independent, so an earlier dashboard stays
                // visible under a later error.
                ErrorText(error)
                dashboard?.let { d ->
                    MoneyRow("Total comprado", d.totalCompras, strong = true)
                    Text("Compras: ${d.numeroCompras}")
                    MoneyRow("Ticket promedio", d.ticketPromedio)
                    Text("Mejor proveedor: ${d.mejorProveedor}", style = MaterialTheme.typography.bodyMedium)
                    d.topProveedores.forEach { (name, total) -> MoneyRow(name, total) }
                }
            }
        }
    }
}

/** Suppliers whose name or RUC has the query; an answer to an older query is dropped. */
internal class SearchSuppliersAction(
    private val repository: FenixRepository,
    private val supplierQuery: MutableState<String>,
    private val supplierResults: MutableState<List<PurchaseSupplier>>,
    private val supplierError: MutableState<String?>,
    private val supplierSearchGeneration: MutableState<Int>,
    private val supplierLoading: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // Unlike product search, a blank query is still sent.
        val query = supplierQuery.value.trim()
        // A later search raises the counter, and an earlier answer then returns after the request
        // without touching any state.
        val generation = ++supplierSearchGeneration.value
        supplierLoading.value = true
        // The error is cleared before the request, so an old message disappears while the search
        // runs.
        supplierError.value = null
        val result = repository.getJson("/api/compras/proveedores", mapOf("q" to query))
        if (generation != supplierSearchGeneration.value) return
        supplierLoading.value = false
        when (result) {
            is FenixCallResult.Success -> {
                supplierResults.value = result.response.jsonObject?.optJSONArray("proveedores").mapObjects {
                    PurchaseSupplier(it.getLong("id"), it.optString("nombre"), it.optString("contacto").ifBlank { null }, it.optString("telefono").ifBlank { null })
                }
                // The not-found message is set only for an empty answer. A failure keeps the
                // previous results.
                if (supplierResults.value.isEmpty()) supplierError.value = "Sin proveedores para \"$query\"."
            }
            is FenixCallResult.Failure -> supplierError.value = result.message
        }
    }
}
