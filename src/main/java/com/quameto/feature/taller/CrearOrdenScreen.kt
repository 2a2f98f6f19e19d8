package com.quameto.feature.taller

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.quameto.core.designsystem.ErrorText
import com.quameto.core.designsystem.FenixCard
import com.quameto.core.designsystem.LoadingButton
import com.quameto.core.network.FenixBinaryResult
import com.quameto.core.network.FenixCallResult
import com.quameto.core.network.FenixRepository
import com.quameto.feature.shared.ClientLookupCard
import com.quameto.feature.shared.ClientLookupSelection
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
fun CrearOrdenScreen(
    repository: FenixRepository,
    onOpenWeb: (String) -> Unit,
    onBackToMenu: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val client = remember { mutableStateOf<ClientLookupSelection?>(null) }
    val fallaReportada = remember { mutableStateOf("") }
    val selectedDeviceModel = remember { mutableStateOf<TallerDeviceModel?>(null) }
    val modelSearchQuery = remember { mutableStateOf("") }
    val idModelo = remember { mutableStateOf(0) }
    val marca = remember { mutableStateOf("") }
    val modelo = remember { mutableStateOf("") }
    val modeloTecnico = remember { mutableStateOf("") }
    val fotoEquipo = remember { mutableStateOf("") }
    val loadingModelSearch = remember { mutableStateOf(false) }
    val modelResults = remember { mutableStateOf<List<TallerDeviceModel>>(emptyList()) }
    val createModelError = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    val success = remember { mutableStateOf("") }
    val newModelMarca = remember { mutableStateOf("") }
    val newModelComercial = remember { mutableStateOf("") }
    val newModelTecnico = remember { mutableStateOf("") }
    val newModelFoto = remember { mutableStateOf("") }
    val showCreateModelDialog = remember { mutableStateOf(false) }
    val loadingCreateModel = remember { mutableStateOf(false) }
    val color = remember { mutableStateOf("") }
    val serie = remember { mutableStateOf("") }
    val estadoEquipo = remember { mutableStateOf("") }
    val accesorios = remember { mutableStateOf("") }
    val observaciones = remember { mutableStateOf("") }
    val tecnicoAsignado = remember { mutableStateOf("No asignado") }
    val catalogQuery = remember { mutableStateOf("") }
    val catalogResults = remember { mutableStateOf<List<TallerCatalogItem>>(emptyList()) }
    val loadingCatalog = remember { mutableStateOf(false) }
    val cart = remember { mutableStateOf<List<TallerCartItem>>(emptyList()) }
    val saving = remember { mutableStateOf(false) }
    // Kept across a failed save, so retrying the same order cannot create it twice.
    val requestId = remember { mutableStateOf(newTallerRequestId()) }
    val createdOrder = remember { mutableStateOf<TallerCreatedOrder?>(null) }
    val loadingOrderPdf = remember { mutableStateOf(false) }
    val postOrderError = remember { mutableStateOf<String?>(null) }
    val createdOrderPdf = remember { mutableStateOf<File?>(null) }

    // Debounced model search; a chosen model stops it until "Cambiar modelo".
    LaunchedEffect(modelSearchQuery.value, selectedDeviceModel.value) {
        val query = modelSearchQuery.value.trim()
        if (selectedDeviceModel.value != null || query.length < 2) {
            modelResults.value = emptyList()
            return@LaunchedEffect
        }
        delay(300)
        loadingModelSearch.value = true
        when (val result = repository.getJson(TALLER_ENDPOINT_BUSCAR_MODELO, mapOf("q" to query))) {
            is FenixCallResult.Success -> modelResults.value = parseDeviceModels(result.response.jsonObject, result.response.jsonArray)
            is FenixCallResult.Failure -> error.value = result.message
        }
        loadingModelSearch.value = false
    }

    fun saveOrder() {
        val selected = client.value
        val form = TallerOrdenForm(
            cedula = selected?.cedula.orEmpty(),
            nombreCliente = selected?.nombre.orEmpty(),
            telefono = selected?.telefono.orEmpty(),
            correo = selected?.correo.orEmpty(),
            direccion = selected?.direccion.orEmpty(),
            equipoMarca = marca.value,
            equipoModelo = modelo.value,
            equipoSerie = serie.value,
            equipoColor = color.value,
            fallaReportada = fallaReportada.value,
            observaciones = observaciones.value,
            accesoriosEntregados = accesorios.value,
            estadoEquipo = estadoEquipo.value,
            tecnicoAsignado = tecnicoAsignado.value,
            idModelo = idModelo.value,
            fotoEquipo = fotoEquipo.value,
        )
        validateOrdenBeforeSave(form, cart.value)?.let {
            error.value = it
            success.value = ""
            return
        }
        saving.value = true
        error.value = ""
        scope.launch {
            when (val result = repository.postJson(TALLER_ENDPOINT_GUARDAR_ORDEN, orderCreatePayload(form, cart.value, requestId.value))) {
                is FenixCallResult.Success -> {
                    val json = result.response.jsonObject ?: JSONObject()
                    createdOrder.value = TallerCreatedOrder(
                        numeroOrden = json.optString("numero_orden"),
                        idOrden = json.optLong("id_orden"),
                        pdfUrl = extractPdfUrl(json),
                        clienteNombre = form.nombreCliente,
                        clienteCorreo = form.correo,
                        clienteTelefono = form.telefono,
                        equipo = "${form.equipoMarca} ${form.equipoModelo}".trim(),
                        total = cartTotals(cart.value).total,
                    )
                    createdOrderPdf.value = null
                    postOrderError.value = null
                    success.value = result.response.message ?: "Orden creada."
                    requestId.value = newTallerRequestId()
                }
                is FenixCallResult.Failure -> error.value = result.message
            }
            saving.value = false
        }
    }

    LazyColumn(modifier = modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text("Nueva orden de servicio", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                TextButton(onClick = onBackToMenu) { Text("Volver al menú") }
            }
        }
        val order = createdOrder.value
        if (order != null) {
            item {
                FenixCard(title = "Orden ${order.numeroOrden} creada", subtitle = "${order.clienteNombre} · ${order.equipo}") {
                    Text("Total: $${roundMoney(order.total)}")
                    Text(success.value, fontWeight = FontWeight.SemiBold)
                    OutlinedButton(onClick = { order.pdfUrl?.let(onOpenWeb) }, enabled = !order.pdfUrl.isNullOrBlank()) { Text("Abrir en web") }
                    Button(onClick = onBackToMenu, modifier = Modifier.fillMaxWidth()) { Text("Terminar") }
                }
            }
            item { CreatedOrderPdfCard(order, scope, context, repository, loadingOrderPdf, createdOrder, postOrderError, createdOrderPdf)(this) }
            item { CreatedOrderPdfErrors(order, postOrderError)(this) }
            return@LazyColumn
        }
        item {
            ClientLookupCard(repository, client.value, { client.value = it }, Modifier.fillMaxWidth(), title = "Cliente de la orden")
        }
        item {
            FenixCard(title = "Equipo", subtitle = "Modelo del catálogo, falla y estado de ingreso.") {
                OrderDeviceForm(
                    fallaReportada, selectedDeviceModel, modelSearchQuery, idModelo, marca, modelo, modeloTecnico, fotoEquipo,
                    loadingModelSearch, modelResults, createModelError, error, success, newModelMarca, newModelComercial,
                    newModelTecnico, newModelFoto, showCreateModelDialog, color, serie, estadoEquipo, accesorios,
                    observaciones, tecnicoAsignado,
                )()
            }
        }
        item {
            FenixCard(title = "Repuestos y servicios", subtitle = "Busque en el catálogo y agregue a la orden.") {
                OutlinedTextField(
                    value = catalogQuery.value,
                    onValueChange = { catalogQuery.value = it },
                    label = { Text("Buscar en catálogo") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                LoadingButton("Buscar ítem", loadingCatalog.value, Modifier.fillMaxWidth()) {
                    loadingCatalog.value = true
                    scope.launch {
                        val query = catalogQuery.value.trim()
                        when (val result = repository.getJson(TALLER_ENDPOINT_BUSCAR_ITEM, mapOf("q" to query, "query" to query))) {
                            is FenixCallResult.Success -> catalogResults.value = parseCatalogItems(result.response.jsonObject, result.response.jsonArray)
                            is FenixCallResult.Failure -> error.value = result.message
                        }
                        loadingCatalog.value = false
                    }
                }
                catalogResults.value.take(8).forEach { item ->
                    OutlinedButton(onClick = { cart.value = addOrIncrementCartItem(cart.value, item.toCartItem()) }, modifier = Modifier.fillMaxWidth()) {
                        Text("+ ${item.nombre} · $${roundMoney(item.precioFinal)}")
                    }
                }
            }
        }
        items(cart.value, key = { it.id }) { line ->
            FenixCard(title = line.nombre, subtitle = "${line.cantidad} × $${roundMoney(line.precioFinal)} = $${roundMoney(line.total)}") {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedButton(onClick = { cart.value = updateCartItemQuantity(cart.value, line.id, line.cantidad - 1) }) { Text("−") }
                    Text("${line.cantidad}")
                    OutlinedButton(onClick = { cart.value = updateCartItemQuantity(cart.value, line.id, line.cantidad + 1) }) { Text("+") }
                    TextButton(onClick = { cart.value = removeCartItem(cart.value, line.id) }) { Text("Quitar") }
                }
                OutlinedTextField(
                    value = roundMoney(line.precioFinal).toString(),
                    onValueChange = { text -> text.replace(",", ".").toDoubleOrNull()?.let { cart.value = updateCartItemPriceFinal(cart.value, line.id, it) } },
                    label = { Text("PVP final ${line.nombre}") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
        item {
            val totals = cartTotals(cart.value)
            FenixCard(title = "Total de la orden", subtitle = "${totals.items} líneas · ${totals.unidades} unidades") {
                Text("Subtotal: $${totals.subtotal}")
                Text("IVA: $${totals.ivaTotal}")
                Text("Total: $${totals.total}", fontWeight = FontWeight.Bold)
                ErrorText(error.value)
                if (success.value.isNotBlank()) Text(success.value, fontWeight = FontWeight.SemiBold)
                LoadingButton("Generar orden", saving.value, Modifier.fillMaxWidth()) { saveOrder() }
            }
        }
    }

    if (showCreateModelDialog.value) {
        AlertDialog(
            onDismissRequest = { showCreateModelDialog.value = false },
            title = { Text("Nuevo modelo") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(newModelMarca.value, { newModelMarca.value = it }, label = { Text("Marca") }, singleLine = true)
                    OutlinedTextField(newModelComercial.value, { newModelComercial.value = it }, label = { Text("Modelo comercial") }, singleLine = true)
                    OutlinedTextField(newModelTecnico.value, { newModelTecnico.value = it }, label = { Text("Modelo técnico") }, singleLine = true)
                    OutlinedTextField(newModelFoto.value, { newModelFoto.value = it }, label = { Text("Foto") }, singleLine = true)
                    ErrorText(createModelError.value)
                }
            },
            confirmButton = {
                LoadingButton("Guardar modelo", loadingCreateModel.value) {
                    if (newModelMarca.value.isBlank() || newModelComercial.value.isBlank()) {
                        createModelError.value = "Ingrese la marca y el modelo comercial."
                        return@LoadingButton
                    }
                    loadingCreateModel.value = true
                    scope.launch {
                        val payload = JSONObject()
                            .put("marca", newModelMarca.value.trim())
                            .put("modelo_comercial", newModelComercial.value.trim())
                            .put("modelo_tecnico", newModelTecnico.value.trim())
                            .put("foto", newModelFoto.value.trim())
                        when (val result = repository.postJson(TALLER_ENDPOINT_CREAR_MODELO, payload)) {
                            is FenixCallResult.Success -> {
                                val created = createdDeviceModelFromJson(result.response.jsonObject, newModelMarca.value, newModelComercial.value, newModelTecnico.value, newModelFoto.value)
                                if (created == null) {
                                    createModelError.value = "El servidor no devolvió el modelo creado."
                                } else {
                                    seleccionarModelo(selectedDeviceModel, idModelo, marca, modelo, modeloTecnico, fotoEquipo, modelSearchQuery, modelResults, createModelError, error, success, created)
                                    showCreateModelDialog.value = false
                                }
                            }
                            is FenixCallResult.Failure -> createModelError.value = result.message
                        }
                        loadingCreateModel.value = false
                    }
                }
            },
            dismissButton = { TextButton(onClick = { showCreateModelDialog.value = false }) { Text("Cancelar") } },
        )
    }
}

/** Binds the chosen catalog model to the order and leaves search mode. */
internal fun seleccionarModelo(
    selectedDeviceModel: MutableState<TallerDeviceModel?>,
    idModelo: MutableState<Int>,
    marca: MutableState<String>,
    modelo: MutableState<String>,
    modeloTecnico: MutableState<String>,
    fotoEquipo: MutableState<String>,
    modelSearchQuery: MutableState<String>,
    modelResults: MutableState<List<TallerDeviceModel>>,
    createModelError: MutableState<String>,
    error: MutableState<String>,
    success: MutableState<String>,
    item: TallerDeviceModel,
) {
    selectedDeviceModel.value = item
    idModelo.value = item.id
    marca.value = item.marca
    modelo.value = item.modeloComercial
    modeloTecnico.value = item.modeloTecnico
    fotoEquipo.value = item.foto
    modelSearchQuery.value = item.displayLabel
    modelResults.value = emptyList()
    createModelError.value = ""
    error.value = ""
    success.value = "Modelo seleccionado: ${item.displayLabel}"
}

/**
 * Opens the create-model dialog prefilled from the search: "Samsung Galaxy A15" gives brand
 * "Samsung" and model "Galaxy A15"; a single word is taken as the model.
 */
internal fun prepararNuevoModelo(
    modelSearchQuery: MutableState<String>,
    marca: MutableState<String>,
    newModelMarca: MutableState<String>,
    modelo: MutableState<String>,
    newModelComercial: MutableState<String>,
    modeloTecnico: MutableState<String>,
    newModelTecnico: MutableState<String>,
    newModelFoto: MutableState<String>,
    createModelError: MutableState<String>,
    showCreateModelDialog: MutableState<Boolean>,
) {
    val words = modelSearchQuery.value.trim().split(Regex("\\s+"))
    newModelMarca.value = marca.value.ifBlank { if (words.size > 1) words.first() else "" }
    newModelComercial.value = modelo.value.ifBlank { if (words.size > 1) words.drop(1).joinToString(" ") else words.first() }
    newModelTecnico.value = modeloTecnico.value
    newModelFoto.value = ""
    createModelError.value = ""
    showCreateModelDialog.value = true
}

/** Downloads the created order's PDF once (kept in createdOrderPdf), then runs action on it. */
internal fun runPdfAction(
    scope: CoroutineScope,
    createdOrder: MutableState<TallerCreatedOrder?>,
    context: Context,
    repository: FenixRepository,
    loadingOrderPdf: MutableState<Boolean>,
    postOrderError: MutableState<String?>,
    createdOrderPdf: MutableState<File?>,
    action: (File, TallerCreatedOrder) -> Unit,
) {
    val order = createdOrder.value ?: return
    val pdfUrl = order.pdfUrl ?: return
    loadingOrderPdf.value = true
    postOrderError.value = null
    scope.launch {
        val file = createdOrderPdf.value ?: when (val download = repository.downloadBinary(pdfUrl)) {
            is FenixBinaryResult.Failure -> null.also { postOrderError.value = download.message }
            is FenixBinaryResult.Success -> withContext(Dispatchers.IO) {
                File(File(context.cacheDir, "documentos_fenix").apply { mkdirs() }, "orden-${order.numeroOrden.ifBlank { order.idOrden.toString() }}.pdf")
                    .apply { writeBytes(download.response.bytes) }
            }.also { createdOrderPdf.value = it }
        }
        if (file != null) {
            try {
                action(file, order)
            } catch (_: ActivityNotFoundException) {
                postOrderError.value = "No hay una aplicación disponible para esta acción."
            }
        }
        loadingOrderPdf.value = false
    }
}

private fun pdfUri(context: Context, file: File): Uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)

/** Sends the PDF to Android's print service, as one document. */
internal fun printOrderPdf(context: Context, file: File, jobName: String) {
    val adapter = object : PrintDocumentAdapter() {
        override fun onLayout(oldAttributes: PrintAttributes?, newAttributes: PrintAttributes, cancellationSignal: CancellationSignal?, callback: LayoutResultCallback, extras: Bundle?) {
            if (cancellationSignal?.isCanceled == true) return callback.onLayoutCancelled()
            callback.onLayoutFinished(PrintDocumentInfo.Builder(file.name).setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), true)
        }

        override fun onWrite(pages: Array<out PageRange>, destination: ParcelFileDescriptor, cancellationSignal: CancellationSignal?, callback: WriteResultCallback) {
            ParcelFileDescriptor.AutoCloseOutputStream(destination).use { output -> file.inputStream().use { it.copyTo(output) } }
            callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
        }
    }
    (context.getSystemService(Context.PRINT_SERVICE) as PrintManager).print(jobName, adapter, null)
}

private fun sharePdf(context: Context, file: File, title: String, configure: Intent.() -> Unit) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "application/pdf"
        putExtra(Intent.EXTRA_STREAM, pdfUri(context, file))
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        configure()
    }
    context.startActivity(Intent.createChooser(intent, title))
}

internal fun shareOrderWhatsApp(context: Context, file: File, order: TallerCreatedOrder) =
    sharePdf(context, file, "Enviar por WhatsApp") {
        setPackage("com.whatsapp")
        putExtra(Intent.EXTRA_TEXT, "Orden de servicio ${order.numeroOrden} · ${order.equipo} · Total $${roundMoney(order.total)}")
    }

internal fun shareOrderEmail(context: Context, file: File, order: TallerCreatedOrder) =
    sharePdf(context, file, "Enviar por correo") {
        putExtra(Intent.EXTRA_EMAIL, arrayOf(order.clienteCorreo))
        putExtra(Intent.EXTRA_SUBJECT, "Orden de servicio ${order.numeroOrden}")
        putExtra(Intent.EXTRA_TEXT, "Estimado(a) ${order.clienteNombre}, adjuntamos la orden de servicio de su ${order.equipo}.")
    }

internal fun viewOrderPdf(context: Context, file: File) {
    val intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(pdfUri(context, file), "application/pdf")
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(Intent.createChooser(intent, "Abrir PDF"))
}
