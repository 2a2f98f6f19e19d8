/*
 * Runs the cutter feature: a catalog of models with their measurements, a page that prepares and
 * sends a cut to a Bluetooth LS201, and an editor for a model's size, corner radius and internal
 * cutouts. CutterScreen owns the local store, the remote catalog and the runtime, and moves
 * between the three pages through a single page state. The runtime reports connection,
 * diagnostics, cut results and messages through a listener that writes Compose state, and each
 * page reads that state. In the editor, saving or deleting sends a local model to the store and a
 * central or new one to the remote, then syncs again. Cutouts are edited in millimetres on a
 * canvas that maps them to pixels through one shared transform.
 */
package com.quameto.feature.cutter

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.quameto.core.network.FenixRepository
import com.quameto.core.plotter.diagnostics.LS201Diagnostics
import com.quameto.core.plotter.job.CutResult
import com.quameto.core.plotter.profile.PlotterCalibration
import com.quameto.feature.cutter.legacy.ui.CutPreviewView
import java.util.UUID
import kotlin.math.abs
import kotlin.math.min
import kotlinx.coroutines.launch

/**
 * Blue marks normal and connected states; red marks errors, the disconnected state and the
 * selected cutout.
 */
internal val CutterBlue = Color(0xFF1877F2)
internal val CutterRed = Color(0xFFDC2626)

/** The first problem of a model's measurements, or null. */
internal fun validateModel(model: CutterModelData): String? = when {
    // Checks run in order and the first failure is the message returned, so a model with neither
    // brand nor size only reports the missing brand.
    model.brand.isBlank() -> "Ingresa la marca."
    model.name.isBlank() -> "Ingresa el modelo."
    // Written as a negated greater-than so that NaN sizes fail as well, since every comparison
    // with NaN is false.
    !(model.widthMm > 0.0) || !(model.heightMm > 0.0) -> "El ancho y el alto deben ser mayores a 0."
    // The radius may be at most half of the shorter side: a 70 × 150 mm piece accepts R 35 (70 ≥
    // 70) but rejects R 36 (72 > 70).
    model.radiusMm < 0.0 || model.radiusMm * 2 > min(model.widthMm, model.heightMm) -> "El radio no cabe en la pieza."
    else -> null
}

@Composable
fun CutterScreen(repository: FenixRepository, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Store, remote and runtime are created once for the life of this composition; the runtime is
    // closed when the effect below is disposed.
    val store = remember { CutterLocalStore(context) }
    val remote = remember { CutterCatalogRemote(repository, store) }
    val runtime = remember { CutterRuntime() }
    var page by remember { mutableStateOf<CutterPage>(CutterPage.Catalog) }
    // Starts with the catalog already held in the store, so the list shows before the first remote
    // sync returns.
    var sync by remember { mutableStateOf(CutterCatalogSync(store.mergedModels(), false, false)) }
    var busy by remember { mutableStateOf(false) }
    var connected by remember { mutableStateOf(false) }
    var connectionDetail by remember { mutableStateOf<String?>(null) }
    var diagnostics by remember { mutableStateOf<LS201Diagnostics.Snapshot?>(null) }
    var readingDiagnostics by remember { mutableStateOf(false) }
    var lastCut by remember { mutableStateOf<CutResult?>(null) }
    var message by remember { mutableStateOf<Pair<String, String>?>(null) }

    // Callbacks from the runtime write straight into this screen's state; disposing the effect
    // closes the runtime, so the connection does not outlive the screen.
    DisposableEffect(runtime) {
        runtime.listener = object : CutterRuntime.Listener {
            override fun onConnectionChanged(isConnected: Boolean, detail: String?) {
                connected = isConnected
                connectionDetail = detail
            }

            override fun onDiagnosticsChanged(snapshot: LS201Diagnostics.Snapshot, reading: Boolean) {
                diagnostics = snapshot
                readingDiagnostics = reading
            }

            override fun onCutCompleted(result: CutResult) {
                lastCut = result
                message = (if (result.isSuccess) "Corte" else "Error de corte") to result.message
            }

            override fun onMessage(title: String, text: String) {
                message = title to text
            }
        }
        onDispose { runtime.close() }
    }

    // busy brackets the remote sync so that the Sincronizar button stays disabled while a sync is
    // running; it runs once on entry and again after each save or delete.
    suspend fun resync() {
        busy = true
        sync = remote.sync()
        busy = false
    }
    LaunchedEffect(remote) { resync() }

    // One dialog serves every message; dismissing it clears the message.
    message?.let { (title, text) ->
        AlertDialog(
            onDismissRequest = { message = null },
            confirmButton = { TextButton(onClick = { message = null }) { Text("OK") } },
            title = { Text(title, fontWeight = FontWeight.Bold) },
            text = { Text(text) },
        )
    }

    // Reading page into a local val lets the Prepare and Editor branches use the model that the
    // page carries.
    when (val current = page) {
        // Models that can be used for a cut open the prepare page and the rest open the editor; a
        // new model always starts with an empty editor.
        CutterPage.Catalog -> CutterCatalogPage(
            sync = sync,
            busy = busy,
            onResync = { scope.launch { resync() } },
            onOpen = { model -> page = if (model.canUseForCut) CutterPage.Prepare(model) else CutterPage.Editor(model) },
            onNew = { page = CutterPage.Editor() },
            modifier = modifier,
        )
        is CutterPage.Prepare -> CutterPreparePage(
            model = current.model,
            store = store,
            runtime = runtime,
            connected = connected,
            connectionDetail = connectionDetail,
            diagnostics = diagnostics,
            readingDiagnostics = readingDiagnostics,
            onEdit = { page = CutterPage.Editor(current.model) },
            onBack = { page = CutterPage.Catalog },
            modifier = modifier,
        )
        is CutterPage.Editor -> CutterEditorPage(
            original = current.original,
            busy = busy,
            centralMode = sync.canManage,
            onMessage = { title, text -> message = title to text },
            onSave = { model ->
                busy = true
                scope.launch {
                    // Only an existing local model is replaced in the store on the device; a new
                    // model (original is null) or a central one goes through the remote.
                    val result = if (current.original != null && !current.original.isCentral) {
                        store.replaceModel(current.original, model)
                        CutterCatalogMutation(true, "Modelo local guardado.")
                    } else {
                        remote.save(current.original, model)
                    }
                    // The catalog is synced again before the page changes, and a failed save keeps
                    // the form open with its values.
                    message = (if (result.ok) "Modelo guardado" else "No se guardó") to result.message
                    resync()
                    if (result.ok) page = CutterPage.Catalog
                }
            },
            onDelete = current.original?.let { original ->
                {
                    busy = true
                    scope.launch {
                        // A central model only has its measurements deactivated through the
                        // remote, matching the dialog's wording; a local one is removed from the
                        // store.
                        val result = if (original.isCentral) remote.deleteMeasurements(original) else {
                            store.deleteModel(original)
                            CutterCatalogMutation(true, "Modelo local eliminado.")
                        }
                        // On success the dialog title is just "Modelo", and the result message
                        // says what happened.
                        message = (if (result.ok) "Modelo" else "No se eliminó") to result.message
                        resync()
                        if (result.ok) page = CutterPage.Catalog
                    }
                }
            },
            onBack = { page = CutterPage.Catalog },
            modifier = modifier,
        )
    }
}

@Composable
private fun CutterCatalogPage(
    sync: CutterCatalogSync,
    busy: Boolean,
    onResync: () -> Unit,
    onOpen: (CutterModelData) -> Unit,
    onNew: () -> Unit,
    modifier: Modifier,
) {
    var query by remember { mutableStateOf("") }
    var filter by remember { mutableStateOf(CutterReadinessFilter.ALL) }
    // Recomputed on every recomposition from the synced models, the search text and the readiness
    // filter, which all apply together.
    val shown = sync.models.filter { model ->
        model.matches(query) && when (filter) {
            CutterReadinessFilter.ALL -> true
            CutterReadinessFilter.READY -> model.canUseForCut
            CutterReadinessFilter.PENDING -> !model.canUseForCut
        }
    }
    LazyColumn(modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            Text("Cutter", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, color = CutterBlue)
            // Offline, the text turns red and says the list comes from the saved copy.
            Text(
                (if (sync.online) "FENIX 360 · " else "Sin conexión · copia guardada. ") + sync.message.orEmpty(),
                color = if (sync.online) MaterialTheme.colorScheme.onSurfaceVariant else CutterRed,
                style = MaterialTheme.typography.bodySmall,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = onResync, enabled = !busy) { Text(if (busy) "Sincronizando…" else "Sincronizar") }
                Button(onClick = onNew, enabled = sync.canManage, colors = ButtonDefaults.buttonColors(containerColor = CutterBlue)) { Text("Nuevo modelo") }
            }
        }
        item {
            OutlinedTextField(query, { query = it }, label = { Text("Buscar modelo") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                listOf(CutterReadinessFilter.ALL to "Todos", CutterReadinessFilter.READY to "Listos", CutterReadinessFilter.PENDING to "Pendientes").forEach { (value, label) ->
                    FilterChip(selected = filter == value, onClick = { filter = value }, label = { Text(label) })
                }
            }
        }
        // stableKey must be unique within the list, since the lazy list rejects duplicate keys; it
        // also keeps each row's identity across syncs.
        items(shown, key = { it.stableKey }) { model ->
            OutlinedButton(onClick = { onOpen(model) }, modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.fillMaxWidth()) {
                    Text(model.displayName, fontWeight = FontWeight.SemiBold)
                    // Models without measurements show a pending note instead of sizes; the cutout
                    // count is added only when the model has internal cutouts.
                    Text(
                        if (model.hasMeasurements) {
                            "${formatMm(model.widthMm)} × ${formatMm(model.heightMm)} mm · R ${formatMm(model.radiusMm)}" +
                                if (model.hasInternalCutouts) " · ${model.cutouts.size} recorte(s)" else ""
                        } else {
                            "Pendiente de medidas"
                        },
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

/**
 * The view is built once by the factory, and update pushes the sheet size, the model's size and
 * radius, the calibration origin and the geometry flag into it on each recomposition.
 */
@Composable
internal fun CutPreview(sheetW: Double, sheetH: Double, model: CutterModelData, calibration: PlotterCalibration, geometryOk: Boolean) {
    AndroidView(
        factory = { CutPreviewView(it) },
        update = { view ->
            view.setJob(sheetW, sheetH, model.widthMm, model.heightMm, model.radiusMm, calibration.originXmm, calibration.originYmm, geometryOk)
        },
        // The view paints its whole canvas: clipped, it stays inside its own box.
        modifier = Modifier.fillMaxWidth().height(260.dp).clipToBounds(),
    )
}

@Composable
private fun CutterPreparePage(
    model: CutterModelData,
    store: CutterLocalStore,
    runtime: CutterRuntime,
    connected: Boolean,
    connectionDetail: String?,
    diagnostics: LS201Diagnostics.Snapshot?,
    readingDiagnostics: Boolean,
    onEdit: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier,
) {
    val context = LocalContext.current
    // The last sheet size is read from the store once, when the page is entered, and is shown as
    // editable text.
    val saved = remember { store.loadSheetSize() }
    val sheetWidth = remember { mutableStateOf(formatMm(saved.widthMm)) }
    val sheetHeight = remember { mutableStateOf(formatMm(saved.heightMm)) }
    val parsedWidth = runCatching { parseMm(sheetWidth.value) }.getOrNull()?.takeIf { it > 0 }
    // Text that fails to parse, or a value of zero or less, becomes null, which keeps geometryOk
    // false. Example: origin 5,5 and a 70 × 150 mm model fit an 80 × 160 sheet (75 ≤ 80, 155 ≤
    // 160) but not a 74 mm wide one.
    val parsedHeight = runCatching { parseMm(sheetHeight.value) }.getOrNull()?.takeIf { it > 0 }
    // The piece has to fit on the sheet from the cut's origin.
    val geometryOk = validateModel(model) == null && parsedWidth != null && parsedHeight != null &&
        runtime.calibration.originXmm + model.widthMm <= parsedWidth && runtime.calibration.originYmm + model.heightMm <= parsedHeight
    // Keyed on the parsed values, so only a valid pair is saved, and invalid text never overwrites
    // the stored size.
    LaunchedEffect(parsedWidth, parsedHeight) {
        if (parsedWidth != null && parsedHeight != null) store.saveSheetSize(parsedWidth, parsedHeight)
    }
    // Android 12+ asks at run time for the right to use the paired LS201.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted -> if (granted) runtime.connect() }
    LazyColumn(modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = onBack) { Text("Catálogo") }
                TextButton(onClick = onEdit) { Text("Editar modelo") }
            }
            Text(model.displayName, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        }
        // SheetSizeInputs returns content that is invoked here with the item scope.
        item { SheetSizeInputs(sheetWidth, sheetHeight)(this) }
        item { CutPreviewSection(parsedWidth, parsedHeight, model, runtime.calibration, geometryOk)(this) }
        item {
            Text(if (connected) "LS201 conectado" else "LS201 desconectado", fontWeight = FontWeight.Bold, color = if (connected) CutterBlue else CutterRed)
            connectionDetail?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (connected) {
                    OutlinedButton(onClick = { runtime.disconnect() }) { Text("Desconectar") }
                    OutlinedButton(onClick = { runtime.readDiagnostics() }, enabled = !readingDiagnostics) { Text("Leer configuración") }
                } else {
                    // With the permission already granted it connects at once; otherwise it asks
                    // first, and the launcher's callback connects only if the user grants it.
                    Button(onClick = {
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                            runtime.connect()
                        } else {
                            permission.launch(Manifest.permission.BLUETOOTH_CONNECT)
                        }
                    }) { Text("Conectar") }
                }
            }
            // Cutting needs a connected cutter and valid geometry, and is blocked while a
            // diagnostics read is running.
            Button(
                onClick = { runtime.cut(model) },
                enabled = connected && geometryOk && !readingDiagnostics,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = CutterBlue),
            ) { Text("CORTAR") }
        }
        // The diagnostics item only appears once the runtime has reported a first snapshot.
        diagnostics?.let { d ->
            item {
                Text("Diagnóstico" + if (readingDiagnostics) " (leyendo…)" else "", fontWeight = FontWeight.Bold)
                listOf("Estado" to d.online, "Versión" to d.version, "Tipo" to d.type, "Velocidad" to d.speed, "Fuerza izq." to d.leftForce, "Fuerza der." to d.rightForce, "PSC" to d.psc)
                    .forEach { (label, value) -> Text("$label: $value") }
                Text(d.traffic, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

@Composable
private fun CutterEditorPage(
    original: CutterModelData?,
    busy: Boolean,
    centralMode: Boolean,
    onMessage: (String, String) -> Unit,
    onSave: (CutterModelData) -> Unit,
    onDelete: (() -> Unit)?,
    onBack: () -> Unit,
    modifier: Modifier,
) {
    // Each field starts from the original model, or empty for a new one, and lives only while this
    // page is shown.
    val brand = remember { mutableStateOf(original?.brand.orEmpty()) }
    val name = remember { mutableStateOf(original?.name.orEmpty()) }
    val technical = remember { mutableStateOf(original?.technicalName.orEmpty()) }
    // Size fields stay empty when the original has no measurements, rather than showing its stored
    // values.
    val width = remember { mutableStateOf(original?.takeIf { it.hasMeasurements }?.let { formatMm(it.widthMm) }.orEmpty()) }
    val height = remember { mutableStateOf(original?.takeIf { it.hasMeasurements }?.let { formatMm(it.heightMm) }.orEmpty()) }
    val radius = remember { mutableStateOf(original?.takeIf { it.hasMeasurements }?.let { formatMm(it.radiusMm) }.orEmpty()) }
    val geometryConfirmed = remember { mutableStateOf(original?.geometryUpdated ?: false) }
    val cutouts = remember { mutableStateOf(original?.cutouts.orEmpty()) }
    // The workspace edits this draft; Done copies it into cutouts and marks the geometry
    // confirmed, while Cancel resets it to cutouts.
    val draftCutouts = remember { mutableStateOf(cutouts.value) }
    val confirmDelete = remember { mutableStateOf(false) }
    // When true, the list shows only the cutout workspace in place of the form.
    var geometry by remember { mutableStateOf(false) }
    val fields = listOf(brand to "Marca", name to "Modelo comercial", technical to "Modelo técnico", width to "Ancho (mm)", height to "Alto (mm)", radius to "Radio (mm)")

    // The dialog is only shown for an existing model, because onDelete is null for a new one.
    if (confirmDelete.value && onDelete != null) {
        AlertDialog(
            onDismissRequest = { confirmDelete.value = false },
            confirmButton = { TextButton(onClick = { confirmDelete.value = false; onDelete() }) { Text("Confirmar", color = CutterRed) } },
            dismissButton = { TextButton(onClick = { confirmDelete.value = false }) { Text("Cancelar") } },
            title = { Text(if (original?.isCentral == true) "¿Desactivar las medidas?" else "¿Eliminar el modelo?") },
            text = { Text(original?.displayName.orEmpty()) },
        )
    }

    LazyColumn(modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Sizes that fail to parse become 0.0, which makes CutoutWorkspace show its hint instead
        // of a canvas.
        if (geometry) {
            val widthMm = runCatching { parseMm(width.value) }.getOrDefault(0.0)
            val heightMm = runCatching { parseMm(height.value) }.getOrDefault(0.0)
            item {
                GeometryWorkspaceHeader(
                    "${brand.value} ${name.value}".trim(), widthMm, heightMm, runCatching { parseMm(radius.value) }.getOrDefault(0.0),
                    onCancel = { draftCutouts.value = cutouts.value; geometry = false },
                    onDone = { cutouts.value = it; geometryConfirmed.value = true; geometry = false },
                    draftCutouts = draftCutouts,
                )(this)
            }
            item { CutoutWorkspace(widthMm, heightMm, draftCutouts) }
            // Returning here skips the form items, so the workspace and the form never show
            // together.
            return@LazyColumn
        }
        item { TextButton(onClick = onBack) { Text("Catálogo") } }
        items(fields) { (state, label) ->
            OutlinedTextField(state.value, { state.value = it }, label = { Text(label) }, singleLine = true, modifier = Modifier.fillMaxWidth())
        }
        item {
            Text(
                if (geometryConfirmed.value) "${cutouts.value.size} recorte(s) interno(s)" else "Recortes internos sin definir",
                style = MaterialTheme.typography.bodySmall,
            )
            // The draft is reset to the committed cutouts before entering, so edits left over from
            // an earlier cancel do not carry over.
            OutlinedButton(onClick = { draftCutouts.value = cutouts.value; geometry = true }, modifier = Modifier.fillMaxWidth()) { Text("Recortes internos") }
        }
        item {
            ModelEditorActions(
                brand, name, technical, width, height, radius, original, geometryConfirmed, cutouts, onMessage, onSave, busy, centralMode,
                onDelete, original?.isCentral == true, original?.hasMeasurements == true, confirmDelete,
            )(this)
        }
    }
}

/**
 * Distance in pixels within which a drag start grabs a handle; handles are drawn with half this
 * radius.
 */
private val HANDLE_PX = 12f

/**
 * The piece with its internal cutouts: tap one to select it, drag it to move it, drag a handle of
 * the selected one to resize it; the buttons add each shape or remove the selected cutout.
 */
@Composable
private fun CutoutWorkspace(widthMm: Double, heightMm: Double, cutouts: androidx.compose.runtime.MutableState<List<CutterCutoutData>>) {
    // The aspect ratio and the mm-to-px scale divide by both sizes, so the canvas is only drawn
    // when both are positive.
    if (widthMm <= 0 || heightMm <= 0) {
        Text("Ingresa ancho y alto para dibujar los recortes.", color = CutterRed)
        return
    }
    // Holds the state of the gesture in progress (target, handle, snapshot at the start) outside
    // Compose state, because it only matters during a drag.
    val drag = remember { CutoutDragRuntime() }
    var selected by remember { mutableStateOf<String?>(null) }
    // Starts as a 1:1 transform with no offset until onSizeChanged reports the canvas size.
    var transform by remember { mutableStateOf(GeometryTransform(0f, 0f, 1f)) }

    // Returns the pixel positions of the right-edge middle, the bottom-edge middle and the
    // bottom-right corner. Example: left 10, top 0, scale 4 and a 10 × 10 cutout centred at (35,
    // 15) give right 170, bottom 80, cx 150, cy 60.
    fun handles(c: CutterCutoutData): List<ResizeHandlePoint> {
        val right = transform.leftPx + ((c.centerXmm + c.widthMm / 2) * transform.scalePxPerMm).toFloat()
        val bottom = transform.topPx + ((c.centerYmm + c.heightMm / 2) * transform.scalePxPerMm).toFloat()
        val cx = transform.leftPx + (c.centerXmm * transform.scalePxPerMm).toFloat()
        val cy = transform.topPx + (c.centerYmm * transform.scalePxPerMm).toFloat()
        return listOf(ResizeHandlePoint(ResizeHandle.RIGHT, Offset(right, cy)), ResizeHandlePoint(ResizeHandle.BOTTOM, Offset(cx, bottom)), ResizeHandlePoint(ResizeHandle.CORNER, Offset(right, bottom)))
    }

    // Converts the point to millimetres and tests it against each bounding box; lastOrNull picks
    // the cutout drawn last, so the topmost of overlapping cutouts wins.
    fun hit(point: Offset): CutterCutoutData? = cutouts.value.lastOrNull { c ->
        val xMm = (point.x - transform.leftPx) / transform.scalePxPerMm
        val yMm = (point.y - transform.topPx) / transform.scalePxPerMm
        abs(xMm - c.centerXmm) <= c.widthMm / 2 && abs(yMm - c.centerYmm) <= c.heightMm / 2
    }

    Canvas(
        Modifier.fillMaxWidth().aspectRatio((widthMm / heightMm).toFloat()).testTag("geometria")
            .onSizeChanged { px ->
                val scale = min(px.width / widthMm.toFloat(), px.height / heightMm.toFloat())
                // The smaller ratio fits the whole piece and the leftover space is split evenly on
                // both sides; for example a 700 × 1500 px canvas and a 70 × 150 mm piece give
                // scale 10 and no offset.
                transform = GeometryTransform((px.width - widthMm.toFloat() * scale) / 2, (px.height - heightMm.toFloat() * scale) / 2, scale)
            }
            .pointerInput(widthMm, heightMm) { detectTapGestures { point -> selected = hit(point)?.id } }
            .pointerInput(widthMm, heightMm) {
                // A drag that starts near a handle of the selected cutout resizes it, and
                // otherwise moves whatever cutout is under the finger; the list at the start of
                // the drag is kept so a cancelled drag can restore it. Pixel deltas are divided by
                // the scale to get millimetres.
                detectDragGestures(
                    onDragStart = { point ->
                        val current = cutouts.value.firstOrNull { it.id == selected }
                        val handle = current?.let { c -> handles(c).firstOrNull { (it.point - point).getDistance() <= HANDLE_PX } }
                        drag.activeId = handle?.let { current.id } ?: hit(point)?.id
                        drag.resizeHandle = handle?.handle
                        drag.startSnapshot = cutouts.value
                        selected = drag.activeId ?: selected
                    },
                    onDrag = { change, amount ->
                        change.consume()
                        val id = drag.activeId ?: return@detectDragGestures
                        val dx = amount.x / transform.scalePxPerMm
                        val dy = amount.y / transform.scalePxPerMm
                        cutouts.value = cutouts.value.map { c ->
                            if (c.id != id) return@map c
                            // Moving clamps the centre so the box stays inside the piece: a 10 mm
                            // wide cutout on a 70 mm piece keeps its centre x between 5 and 65.
                            when (drag.resizeHandle) {
                                null -> c.copy(
                                    centerXmm = (c.centerXmm + dx).coerceIn(c.widthMm / 2, widthMm - c.widthMm / 2),
                                    centerYmm = (c.centerYmm + dy).coerceIn(c.heightMm / 2, heightMm - c.heightMm / 2),
                                )
                                // The centre stays fixed, so the width grows by twice the drag and
                                // the opposite edge mirrors the dragged one; the width stays
                                // between 1 mm and the piece width.
                                ResizeHandle.RIGHT -> c.copy(widthMm = (c.widthMm + 2 * dx).coerceIn(1.0, widthMm))
                                ResizeHandle.BOTTOM -> c.copy(heightMm = (c.heightMm + 2 * dy).coerceIn(1.0, heightMm))
                                // The corner applies the right-edge and bottom-edge rules
                                // together.
                                ResizeHandle.CORNER -> c.copy(widthMm = (c.widthMm + 2 * dx).coerceIn(1.0, widthMm), heightMm = (c.heightMm + 2 * dy).coerceIn(1.0, heightMm))
                            }
                        }
                        drag.snapshot = cutouts.value
                    },
                    onDragEnd = { drag.clear() },
                    onDragCancel = { cutouts.value = drag.startSnapshot; drag.clear() },
                )
            },
    ) {
        val scale = transform.scalePxPerMm
        // The piece outline is drawn at the transform offset with the piece's size in pixels.
        drawRoundRect(CutterBlue, Offset(transform.leftPx, transform.topPx), Size(widthMm.toFloat() * scale, heightMm.toFloat() * scale), style = Stroke(3f))
        cutouts.value.forEach { c ->
            val topLeft = Offset(transform.leftPx + ((c.centerXmm - c.widthMm / 2) * scale).toFloat(), transform.topPx + ((c.centerYmm - c.heightMm / 2) * scale).toFloat())
            val size = Size((c.widthMm * scale).toFloat(), (c.heightMm * scale).toFloat())
            val color = if (c.id == selected) CutterRed else CutterBlue
            when (c.shape) {
                CutterCutoutShape.CIRCLE -> drawOval(color, topLeft, size, style = Stroke(3f))
                // A corner radius of half the shorter side turns the rectangle into a pill.
                CutterCutoutShape.PILL -> drawRoundRect(color, topLeft, size, CornerRadius(min(size.width, size.height) / 2), style = Stroke(3f))
                // The rounded rectangle uses the cutout's own radius converted to pixels.
                CutterCutoutShape.ROUNDED_RECT -> drawRoundRect(color, topLeft, size, CornerRadius((c.radiusMm * scale).toFloat()), style = Stroke(3f))
            }
            // Handles are drawn only on the selected cutout, which is also the only one whose
            // handles can be grabbed.
            if (c.id == selected) handles(c).forEach { drawCircle(CutterRed, HANDLE_PX / 2, it.point) }
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        listOf(CutterCutoutShape.CIRCLE to "+ Círculo", CutterCutoutShape.PILL to "+ Píldora", CutterCutoutShape.ROUNDED_RECT to "+ Rectángulo").forEach { (shape, label) ->
            OutlinedButton(onClick = {
                val size = when (shape) {
                    // Default sizes in mm. A new cutout is centred horizontally at y = min(15,
                    // height / 2), with its size capped to the piece, and becomes the selection.
                    // Example: on a 70 × 150 piece a circle lands at (35, 15) with size 10 × 10.
                    CutterCutoutShape.CIRCLE -> 10.0 to 10.0
                    CutterCutoutShape.PILL -> 20.0 to 8.0
                    CutterCutoutShape.ROUNDED_RECT -> 16.0 to 10.0
                }
                val added = CutterCutoutData(
                    UUID.randomUUID().toString(), "camera_front", shape, widthMm / 2, min(15.0, heightMm / 2),
                    min(size.first, widthMm), min(size.second, heightMm), if (shape == CutterCutoutShape.ROUNDED_RECT) 2.0 else 0.0,
                )
                cutouts.value = cutouts.value + added
                selected = added.id
            }) { Text(label) }
        }
    }
    // Removes the selected cutout and clears the selection; the button stays disabled while
    // nothing is selected.
    TextButton(onClick = { cutouts.value = cutouts.value.filterNot { it.id == selected }; selected = null }, enabled = selected != null) {
        Text("Quitar recorte", color = CutterRed)
    }
}
