/*
 * Runs an inventory count screen in Compose: it loads the active count cycle and its pending
 * products, lets the user open a cycle when none exists, find a pending product by typing or
 * scanning a barcode, and post the counted quantity. The composable keeps all screen state in
 * remembered MutableState holders and hands those holders to private suspend helpers, which write
 * results back so the UI recomposes. Searches go through buscarProductos, which matches the
 * server's product results against the local pending list and uses a shared generation counter so
 * that only the newest request updates the screen. Saving and cycle opening start when a flag is
 * set, and a LaunchedEffect placed under that flag does the work. A saved count removes the
 * product from the pending list and resets the selection and search.
 */
package com.quameto.feature.inventario.conteo

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.SaveAlt
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import com.quameto.core.network.FenixCallResult
import com.quameto.core.network.FenixRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import org.json.JSONObject

/**
 * Screen entry point: it owns every piece of state, starts the initial load, and switches between
 * a spinner, a screen with no open cycle, and the search-or-count view. onBack is only wired to
 * the top bar button; nothing here calls it after a save.
 */
@Composable
fun ConteoMercaderiaScreen(
    repository: FenixRepository,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Each value is held both as a MutableState object, which is passed to the helper functions
    // below so they can write it, and as a delegated local, which the UI reads; both refer to the
    // same holder.
    val cicloState = remember { mutableStateOf<ConteoCiclo?>(null) }
    var ciclo by cicloState
    val pendientesState = remember { mutableStateOf(emptyList<ConteoPendiente>()) }
    var pendientes by pendientesState
    val busquedaState = remember { mutableStateOf("") }
    var busqueda by busquedaState
    val sugerenciasState = remember { mutableStateOf(emptyList<ConteoSugerencia>()) }
    var sugerencias by sugerenciasState
    val seleccionState = remember { mutableStateOf<ConteoSugerencia?>(null) }
    var seleccion by seleccionState
    val cantidadState = remember { mutableStateOf("") }
    var cantidad by cantidadState
    // Starts true, so the spinner shows before cargarEstado has run. The local is read-only
    // because only cargarEstado writes it, through the holder.
    val cargandoState = remember { mutableStateOf(true) }
    val cargando by cargandoState
    val cargandoBusquedaState = remember { mutableStateOf(false) }
    var cargandoBusqueda by cargandoBusquedaState
    val escaneandoState = remember { mutableStateOf(false) }
    val escaneando by escaneandoState
    val guardandoState = remember { mutableStateOf(false) }
    var guardando by guardandoState
    // Acts as a trigger: the button sets it, the LaunchedEffect below does the work while it is
    // true, and abrirCiclo clears it. That also disables the button, so a second tap cannot
    // start a second open.
    val abriendoCicloState = remember { mutableStateOf(false) }
    var abriendoCiclo by abriendoCicloState
    // Incremented by each search that reaches the server and by limpiarSeleccion; a search whose
    // number is no longer current when its response arrives discards that response.
    val generacionBusquedaState = remember { mutableStateOf(0) }
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val successState = remember { mutableStateOf<String?>(null) }
    var success by successState
    val buscarFocusRequester = remember { FocusRequester() }
    val teclado = LocalSoftwareKeyboardController.current
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // Keyed on context, so the scanner client is created again only if the Activity context
    // changes.
    val escaneador = remember(context) {
        GmsBarcodeScanning.getClient(context)
    }
    // Keyed on Unit, so the cycle and its pending list load once each time the screen enters
    // composition, not on every recomposition.
    LaunchedEffect(Unit) {
        cargarEstado(repository, cargandoState, errorState, cicloState, pendientesState)
    }
    // Focus the search field once the cycle is loaded and nothing is selected
    LaunchedEffect(
        seleccion,
        ciclo?.id,
        cargando
    ) {
        // Re-runs whenever the selection, the cycle id or the loading flag changes, so focus
        // returns to the search field after a load, after a cycle is opened and after a selection
        // is cleared or saved.
        if (!cargando && ciclo != null && seleccion == null) {
            // Gives up the frame so the search field, which appears only in this same state, can
            // be composed and attached to buscarFocusRequester before focus is requested.
            yield()
            // requestFocus throws if the requester is not attached to any composed node, so
            // failures here are ignored rather than crashing the screen.
            runCatching {
                buscarFocusRequester.requestFocus()
                teclado?.show()
            }
        }
    }
    // Debounced predictive search while typing
    LaunchedEffect(busqueda, seleccion?.pendiente?.productoId, pendientes) {
        // While a product is selected the search field is hidden, so no predictive search runs.
        // Clearing the selection changes a key and restarts this effect.
        if (seleccion != null) return@LaunchedEffect
        val consulta = busqueda.trim()
        // Fewer than two characters clears the suggestions instead of querying; for example,
        // typing "a" shows the hint text below and an empty list.
        if (consulta.length < 2) {
            sugerencias = emptyList()
            cargandoBusqueda = false
            return@LaunchedEffect
        }
        // Debounce: each keystroke changes busqueda and cancels this effect, so only a query left
        // unchanged for 250 ms reaches the server. Typing "ab", then "abc" within 250 ms sends
        // just "abc".
        delay(250)
        // Reads the current state again after the delay and skips the search if the text changed
        // or a product was selected while waiting.
        if (busqueda.trim() == consulta && seleccion == null) {
            // Predictive mode: exact is false and nothing is auto-selected, so the result only
            // fills the suggestion list. The pending list is also a key, so suggestions are
            // recomputed after a saved count removes a product.
            buscarProductos(
                repository,
                sugerenciasState,
                cargandoBusquedaState,
                generacionBusquedaState,
                errorState,
                pendientesState,
                seleccionState,
                busquedaState,
                cantidadState,
                successState,
                consulta,
                false,
                false
            )
        }
    }
    if (abriendoCiclo) {
        // Keyed on Unit inside the if block: the effect starts when abriendoCiclo turns true and
        // is cancelled if the block leaves composition. It sits outside the branch that shows the
        // button, which leaves composition as soon as the new cycle is set.
        LaunchedEffect(Unit) {
            abrirCiclo(repository, cicloState, pendientesState, errorState, successState, abriendoCicloState)
        }
    }
    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                TextButton(onClick = onBack) {
                    Icon(Icons.Default.ArrowBack, contentDescription = "Volver atrás")
                }
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "Conteo de mercadería",
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleLarge
                    )
                    // The branch name is shown only when parseCiclo found a non-blank value; it
                    // stores a blank one as null.
                    ciclo?.sucursal?.let { sucursal ->
                        Text(
                            text = sucursal,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
                // The count comes from the local pending list, so it drops by one as soon as a
                // count is saved, without reloading.
                if (ciclo != null && !cargando) {
                    Text(
                        text = "${pendientes.size} pendientes",
                        style = MaterialTheme.typography.labelMedium
                    )
                }
            }
        }
    ) { padding ->
        when {
            // Loading is checked first because ciclo is still null during the first load;
            // otherwise the screen with no open cycle would flash before the data arrives.
            cargando -> Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator()
            }
            // Shown both when the server reports no active cycle and when loading failed; in the
            // failure case the message appears under the button.
            ciclo == null -> Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(20.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "No hay un ciclo de inventario abierto.",
                    style = MaterialTheme.typography.titleMedium
                )
                Spacer(Modifier.height(16.dp))
                // Setting abriendoCiclo adds the LaunchedEffect above to the composition, and that
                // effect calls abrirCiclo; the button stays disabled until abrirCiclo resets the
                // flag.
                Button(
                    onClick = {
                        abriendoCiclo = true
                    },
                    enabled = !abriendoCiclo
                ) {
                    Text("Abrir ciclo")
                }
                if (error != null) {
                    Spacer(Modifier.height(12.dp))
                    Text(
                        text = error.orEmpty(),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
            else -> Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Success and error cards can both be visible at once; typing in the search field
                // clears both.
                success?.let {
                    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer)) {
                        Text(
                            it,
                            modifier = Modifier.padding(12.dp),
                            color = MaterialTheme.colorScheme.onSecondaryContainer
                        )
                    }
                }
                error?.let {
                    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)) {
                        Text(
                            it,
                            modifier = Modifier.padding(12.dp),
                            color = MaterialTheme.colorScheme.onErrorContainer
                        )
                    }
                }
                if (seleccion == null) {
                    // The scanner is blocked while a scan, a search or a save is running, so a
                    // scanned result cannot replace a product that is being saved.
                    Button(
                        onClick = {
                            escanearCodigoBarras(
                                escaneador,
                                escaneandoState,
                                guardandoState,
                                errorState,
                                successState,
                                coroutineScope,
                                busquedaState,
                                seleccionState,
                                sugerenciasState,
                                repository,
                                cargandoBusquedaState,
                                generacionBusquedaState,
                                pendientesState,
                                cantidadState
                            )
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !escaneando && !cargandoBusqueda && !guardando
                    ) {
                        Icon(Icons.Default.QrCodeScanner, contentDescription = null)
                        Spacer(Modifier.width(8.dp))
                        Text("Escanear código de barras")
                    }

                    Text(
                        text = "o busca por código, nombre, SKU o código de barras",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )

                    // Editing the query clears any message; the effect keyed on busqueda then runs
                    // the debounced search.
                    OutlinedTextField(
                        value = busqueda,
                        onValueChange = {
                            busqueda = it
                            success = null
                            error = null
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(buscarFocusRequester),
                        label = { Text("Buscar y seleccionar") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        keyboardActions = KeyboardActions(onSearch = {
                            val consulta = busqueda.trim()
                            if (consulta.isNotBlank()) {
                                // The IME search action runs an exact lookup in the screen scope,
                                // so changing the text does not cancel it, and it skips the
                                // two-character minimum, so a one-character code can be searched.
                                // Auto-select stays off, so results only fill the list.
                                coroutineScope.launch {
                                    buscarProductos(
                                        repository,
                                        sugerenciasState,
                                        cargandoBusquedaState,
                                        generacionBusquedaState,
                                        errorState,
                                        pendientesState,
                                        seleccionState,
                                        busquedaState,
                                        cantidadState,
                                        successState,
                                        consulta,
                                        true,
                                        false
                                    )
                                }
                            }
                        }),
                        placeholder = { Text("Ej: 700010050016") },
                        trailingIcon = {
                            if (cargandoBusqueda) {
                                CircularProgressIndicator(modifier = Modifier.size(20.dp))
                            }
                        }
                    )

                    // Hint for one non-blank character; a query made only of spaces trims to empty
                    // and shows nothing.
                    if (busqueda.isNotBlank() && busqueda.trim().length < 2) {
                        Text(
                            text = "Escribe al menos 2 caracteres para búsqueda predictiva.",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }

                    // The no-match message appears only once a search has finished with no pending
                    // match and no error; a server failure shows its own error card instead.
                    if (busqueda.trim().length >= 2 && !cargandoBusqueda && sugerencias.isEmpty() && error == null) {
                        Text(
                            text = "No hay productos pendientes que coincidan.",
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }

                    LazyColumn(
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // Items are keyed by product id, the same id sugerenciasPendientes used to
                        // match them against the pending list.
                        items(sugerencias, key = { it.pendiente.productoId }) { item ->
                            Card(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // Picking a suggestion switches the screen to the count
                                        // view; the search effect then stops because seleccion is
                                        // non-null, and the quantity starts empty.
                                        seleccion = item
                                        cantidad = ""
                                        sugerencias = emptyList()
                                    }
                            ) {
                                Column(
                                    modifier = Modifier.padding(12.dp),
                                    verticalArrangement = Arrangement.spacedBy(4.dp)
                                ) {
                                    Text(item.pendiente.producto, fontWeight = FontWeight.SemiBold)
                                    Text(item.codigo.orEmpty().ifBlank { "Sin código" })
                                    item.codigoBarras?.takeIf { it.isNotBlank() }?.let {
                                        Text("Barras: $it", color = MaterialTheme.colorScheme.onSurfaceVariant)
                                    }
                                    item.sku?.takeIf { it.isNotBlank() }?.let {
                                        Text("SKU: $it", color = MaterialTheme.colorScheme.onSurfaceVariant)
                                    }
                                    Text("Stock teórico: ${item.pendiente.stockSistema}")
                                }
                            }
                        }
                    }
                } else {
                    // Reached only in the else of the seleccion null check, so the value is
                    // present here.
                    val elegido = seleccion!!
                    Card(modifier = Modifier.fillMaxWidth()) {
                        Column(
                            modifier = Modifier.padding(12.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            Text(elegido.pendiente.producto, fontWeight = FontWeight.SemiBold)
                            Text(elegido.codigo.orEmpty().ifBlank { "Sin código" })
                            elegido.codigoBarras?.takeIf { it.isNotBlank() }?.let {
                                Text("Barras: $it", color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                            elegido.sku?.takeIf { it.isNotBlank() }?.let {
                                Text("SKU: $it", color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                            Text("Stock teórico: ${elegido.pendiente.stockSistema}")
                        }
                    }
                    // Only digits are kept and at most nine, so the value always fits in an Int:
                    // 999999999 is below Int.MAX_VALUE, and an input such as "1a2-3" becomes
                    // "123".
                    OutlinedTextField(
                        value = cantidad,
                        onValueChange = {
                            cantidad = it.filter { ch -> ch.isDigit() }.take(9)
                            error = null
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Cantidad final contada") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Number,
                            imeAction = ImeAction.Done
                        ),
                        keyboardActions = KeyboardActions(onDone = { teclado?.hide() }),
                        placeholder = { Text("Ej: 12") }
                    )
                    // Enabled only when the text parses as an integer, so an empty field keeps it
                    // disabled. Tapping sets guardando, and the effect below does the saving.
                    Button(
                        onClick = {
                            guardando = true
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !guardando && cantidad.toIntOrNull() != null
                    ) {
                        Icon(Icons.Default.SaveAlt, contentDescription = null)
                        Spacer(Modifier.width(8.dp))
                        Text(if (guardando) "Guardando…" else "Guardar")
                    }
                    // Same trigger pattern as opening a cycle: the effect starts when guardando
                    // turns true. The finally block resets the flag even if the effect is
                    // cancelled because the block leaves composition, so the button cannot stay
                    // stuck on "Guardando…".
                    if (guardando) {
                        LaunchedEffect(Unit) {
                            try {
                                // registrarConteo checks the quantity again, posts it and, once
                                // saved, drops the product from the pending list and clears the
                                // selection; on other errors the product and quantity stay for a
                                // retry.
                                registrarConteo(
                                    repository,
                                    cicloState,
                                    seleccionState,
                                    cantidadState,
                                    errorState,
                                    guardandoState,
                                    successState,
                                    pendientesState,
                                    busquedaState,
                                    sugerenciasState,
                                    generacionBusquedaState
                                )
                            } finally {
                                guardando = false
                            }
                        }
                    }
                    // Disabled while saving, so the selection and quantity that registrarConteo
                    // reads cannot be cleared halfway through the post.
                    OutlinedButton(
                        onClick = {
                            limpiarSeleccion(
                                seleccionState,
                                cantidadState,
                                busquedaState,
                                sugerenciasState,
                                errorState,
                                generacionBusquedaState
                            )
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !guardando
                    ) {
                        Text("Limpiar")
                    }
                }

                if (pendientes.isEmpty() && seleccion == null) {
                    Spacer(Modifier.height(8.dp))
                    Card(modifier = Modifier.fillMaxWidth()) {
                        Text(
                            text = "No hay productos pendientes para contar en este ciclo.",
                            modifier = Modifier.padding(12.dp),
                            color = MaterialTheme.colorScheme.primary
                        )
                    }
                }
            }
        }
    }
}

/**
 * Creates a cycle by posting an empty JSON object. On success it stores the parsed cycle and loads
 * that cycle's pending products, which makes the screen switch to the count view; every path ends
 * by clearing the opening flag.
 */
private suspend fun abrirCiclo(
    repository: FenixRepository,
    ciclo: MutableState<ConteoCiclo?>,
    pendientes: MutableState<List<ConteoPendiente>>,
    error: MutableState<String?>,
    success: MutableState<String?>,
    openingCycle: MutableState<Boolean>,
) {
    openingCycle.value = true
    error.value = null
    success.value = null
    // Old messages are cleared before the request, so the card shows only this attempt's outcome.
    when (val result = repository.postJson(ENDPOINT_CICLOS, JSONObject())) {
        is FenixCallResult.Success -> {
            val parsed = parseCiclo(result)
            // A successful call whose body has no positive cycle id counts as a failure; the
            // server's message is shown if present, otherwise a fixed text.
            if (parsed == null) {
                error.value = result.response.message ?: "El servidor no devolvió el ciclo creado."
            } else {
                ciclo.value = parsed
                success.value = result.response.message ?: "Ciclo abierto."
                // The cycle is set before the pending list loads. If that load fails, the cycle
                // stays open and the error card shows the load error with an empty list.
                cargarPendientes(repository, error, pendientes, parsed.id)
            }
        }
        is FenixCallResult.Failure -> error.value = result.message
    }
    openingCycle.value = false
}

/**
 * Looks up products on the server and turns the matches into suggestions, keeping only products
 * still pending in the current cycle. exact lets the query ignore the two-character minimum and
 * sends exact=1; autoSelectExact, used by the scanner, also selects a single exact match or sets
 * an error explaining why none was chosen.
 */
private suspend fun buscarProductos(
    repository: FenixRepository,
    sugerencias: MutableState<List<ConteoSugerencia>>,
    loadingSearch: MutableState<Boolean>,
    searchGeneration: MutableState<Int>,
    error: MutableState<String?>,
    pendientes: MutableState<List<ConteoPendiente>>,
    selected: MutableState<ConteoSugerencia?>,
    query: MutableState<String>,
    cantidad: MutableState<String>,
    success: MutableState<String?>,
    term: String,
    exact: Boolean,
    autoSelectExact: Boolean = false,
) {
    val clean = term.trim()
    // The length rule applies only to predictive searches; exact searches pass on to the blank
    // check.
    if (!exact && clean.length < 2) {
        sugerencias.value = emptyList()
        loadingSearch.value = false
        return
    }
    // Blank input, such as only spaces in an exact search, never reaches the server.
    if (clean.isBlank()) {
        sugerencias.value = emptyList()
        loadingSearch.value = false
        return
    }

    // Claims a new generation number before the request, so any older search still waiting is
    // superseded. For example, if searches 3 and 4 overlap, the response for 3 is dropped even if
    // it arrives last.
    val generation = searchGeneration.value + 1
    searchGeneration.value = generation
    loadingSearch.value = true
    error.value = null

    // The term sent is the trimmed one, the same value later used for exact matching.
    val result = repository.getJson(
        path = ENDPOINT_BUSCAR_PRODUCTOS,
        queryParams = mapOf("q" to clean, "view" to "full", "exact" to if (exact) "1" else "0"),
    )

    // A newer search started while this one was running; its result wins.
    if (generation != searchGeneration.value) return
    when (result) {
        is FenixCallResult.Success -> {
            val encontrados = parseProductosBusqueda(result)
            val sugeridos = sugerenciasPendientes(encontrados, pendientes.value)
            // Only the first product that matches exactly is considered, and it is selected only
            // if it is also in the pending list.
            if (exact && autoSelectExact) {
                val exacto = encontrados.firstOrNull { it.coincideExacto(clean) }
                    ?.let { producto -> sugeridos.firstOrNull { it.pendiente.productoId == producto.id } }
                if (exacto != null) {
                    // Selecting also puts the product name in the query and empties suggestions
                    // and quantity, matching what tapping a suggestion does.
                    selected.value = exacto
                    query.value = exacto.pendiente.producto
                    sugerencias.value = emptyList()
                    cantidad.value = ""
                    success.value = null
                    error.value = null
                } else {
                    // Explains a miss: the code exists but is not pending, nothing pending was
                    // found at all, or only partial matches are offered, which stay visible below,
                    // capped at eight.
                    val existePeroNoPendiente = encontrados.any { it.coincideExacto(clean) }
                    sugerencias.value = sugeridos.take(8)
                    error.value = when {
                        existePeroNoPendiente -> "El producto existe, pero no está pendiente de conteo en este ciclo."
                        sugeridos.isEmpty() -> "No se encontró un producto pendiente con ese código."
                        else -> "No hubo coincidencia exacta. Revisa las sugerencias."
                    }
                }
            } else {
                // Predictive and manual exact searches show at most eight pending matches, in the
                // order the server returned them.
                sugerencias.value = sugeridos.take(8)
            }
        }
        is FenixCallResult.Failure -> {
            // A failed search clears the list, so suggestions from an earlier query are not shown
            // next to the error.
            error.value = result.message
            sugerencias.value = emptyList()
        }
    }
    // Stops the spinner only if no newer search has started since the response arrived; a newer
    // search manages the flag itself.
    if (generation == searchGeneration.value) {
        loadingSearch.value = false
    }
}

/**
 * Paths are relative and go to the repository; the pending and count endpoints are built inline
 * with the cycle id.
 */
private const val ENDPOINT_CICLO_ACTIVO = "/api/inventario/control/ciclo-activo"

private const val ENDPOINT_CICLOS = "/api/inventario/control/ciclos"

private const val ENDPOINT_BUSCAR_PRODUCTOS = "/productos/buscar"

/**
 * Builds a cycle from a success response, or returns null when there is no JSON object or no
 * positive id, which the screen treats as "no open cycle".
 */
private fun parseCiclo(result: FenixCallResult): ConteoCiclo? {
    if (result !is FenixCallResult.Success) return null
    val root = result.response.jsonObject ?: return null
    // The cycle may come wrapped in "ciclo" or directly at the root
    val json = root.optJSONObject("ciclo") ?: root
    // Looks for ciclo_id and then id, first in the nested object and then at the root. For
    // example, {"ciclo":{"id":7}} gives 7, and {"ciclo_id":3} with no "ciclo" key gives 3; with
    // none of them the id is 0 and the cycle is rejected.
    val id = json.optInt("ciclo_id", json.optInt("id", root.optInt("ciclo_id", root.optInt("id", 0))))
    if (id <= 0) return null
    return ConteoCiclo(
        id = id,
        sucursal = json.optString("sucursal", root.optString("sucursal", "")).takeIf { it.isNotBlank() },
        estado = json.optString("estado", root.optString("estado", "pendiente"))
    )
}

/**
 * Reads the pending items from a bare array or from an "items", "pendientes" or "data" array,
 * tried in that order; any other shape gives an empty list.
 */
private fun parsePendientes(result: FenixCallResult): List<ConteoPendiente> {
    if (result !is FenixCallResult.Success) return emptyList()
    val array = result.response.jsonArray
        ?: result.response.jsonObject?.optJSONArray("items")
        ?: result.response.jsonObject?.optJSONArray("pendientes")
        ?: result.response.jsonObject?.optJSONArray("data")
        ?: return emptyList()
    return buildList {
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            val productoId = item.optInt("producto_id", item.optInt("id", 0))
            // Entries that are not objects or lack a positive producto_id or id are skipped,
            // because the id is what matches them to search results and to the count request.
            if (productoId <= 0) continue
            // The name falls back to "nombre" and then to "Producto #id"; the system stock falls
            // back to "stock" and then to 0.
            add(
                ConteoPendiente(
                    productoId = productoId,
                    producto = item.optString("producto", item.optString("nombre", "Producto #$productoId")),
                    stockSistema = item.optInt("stock_sistema", item.optInt("stock", 0))
                )
            )
        }
    }
}

/**
 * Same tolerant parsing as the pending list, with a different set of array keys tried in order:
 * bare array, "productos", "items", "data", "resultado".
 */
private fun parseProductosBusqueda(result: FenixCallResult): List<ProductoBusqueda> {
    if (result !is FenixCallResult.Success) return emptyList()
    val array = result.response.jsonArray
        ?: result.response.jsonObject?.optJSONArray("productos")
        ?: result.response.jsonObject?.optJSONArray("items")
        ?: result.response.jsonObject?.optJSONArray("data")
        ?: result.response.jsonObject?.optJSONArray("resultado")
        ?: return emptyList()
    return buildList {
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            // The id is taken from "id", then "producto_id", then "id_producto"; an item with
            // {"producto_id":15} gets id 15.
            val id = item.optInt("id", item.optInt("producto_id", item.optInt("id_producto", 0)))
            if (id <= 0) continue
            add(
                ProductoBusqueda(
                    id = id,
                    nombre = firstString(item, "nombre", "producto", "descripcion") ?: "Producto #$id",
                    sku = firstString(item, "sku"),
                    codigo = firstString(item, "codigo", "codigo_producto", "codigoPrincipal"),
                    codigoBarras = firstString(item, "codigo_barras", "codigoBarras", "barcode")
                )
            )
        }
    }
}

// Returns the first present, non-blank value among the given keys, trimmed
private fun firstString(json: JSONObject, vararg names: String): String? {
    // The keys are tried in the order given, so the first one holding text wins; {"codigo":"
    // ","codigo_producto":"A1"} gives "A1".
    for (name in names) {
        // Absent keys and JSON null values are skipped before reading, so a null value is not
        // taken as text.
        if (!json.has(name) || json.isNull(name)) continue
        val value = json.optString(name, "").trim()
        if (value.isNotBlank()) return value
    }
    return null
}

/**
 * True when the trimmed value equals the SKU, code or barcode ignoring case, or equals the id
 * written as digits. For example, "ab12" matches SKU "AB12", and "15" matches id 15; a null field
 * never matches.
 */
private fun ProductoBusqueda.coincideExacto(value: String): Boolean {
    val clean = value.trim()
    return sku.equals(clean, ignoreCase = true) ||
        codigo.equals(clean, ignoreCase = true) ||
        codigoBarras.equals(clean, ignoreCase = true) ||
        id.toString() == clean
}

// Keeps only the found products that still have a pending count
private fun sugerenciasPendientes(
    encontrados: List<ProductoBusqueda>,
    pendientes: List<ConteoPendiente>
): List<ConteoSugerencia> {
    // Index the pending items by product id, so matching each search result is a map lookup rather
    // than a list scan.
    val porId = pendientes.associateBy { it.productoId }
    return encontrados.mapNotNull { producto ->
        porId[producto.id]?.let { pendiente ->
            ConteoSugerencia(
                pendiente = pendiente,
                sku = producto.sku,
                codigo = producto.codigo,
                codigoBarras = producto.codigoBarras
            )
        }
    }
}

private fun metaProducto(item: ConteoSugerencia): String {
    val partes = buildList {
        item.sku?.let { add("SKU $it") }
        item.codigo?.let { add("Código $it") }
        item.codigoBarras?.let { add("Barras $it") }
        add("Stock sistema ${item.pendiente.stockSistema}")
    }
    return partes.joinToString(" · ")
}

/**
 * Returns to the search view with an empty query and no messages. Raising the generation makes any
 * search still in flight drop its result, so it cannot fill suggestions after the reset.
 */
private fun limpiarSeleccion(selected: MutableState<ConteoSugerencia?>, cantidad: MutableState<String>, query: MutableState<String>, sugerencias: MutableState<List<ConteoSugerencia>>, error: MutableState<String?>, searchGeneration: MutableState<Int>) {
    selected.value = null
    cantidad.value = ""
    query.value = ""
    sugerencias.value = emptyList()
    error.value = null
    searchGeneration.value++
}

/**
 * Replaces the pending list for the given cycle. A success also clears the error, and a failure
 * empties the list, so the screen never mixes an error with stale pending items.
 */
private suspend fun cargarPendientes(repository: FenixRepository, error: MutableState<String?>, pendientes: MutableState<List<ConteoPendiente>>, cicloId: Int) {
    val result = repository.getJson("/api/inventario/control/ciclos/$cicloId/pendientes")
    when (result) {
        is FenixCallResult.Success -> {
            pendientes.value = parsePendientes(result)
            error.value = null
        }
        is FenixCallResult.Failure -> {
            error.value = result.message
            pendientes.value = emptyList()
        }
    }
}

// Loads the active cycle and, when there is one, its pending items.
private suspend fun cargarEstado(repository: FenixRepository, loading: MutableState<Boolean>, error: MutableState<String?>, ciclo: MutableState<ConteoCiclo?>, pendientes: MutableState<List<ConteoPendiente>>) {
    // Clears any earlier error before loading.
    loading.value = true
    error.value = null
    // A success whose body has no valid cycle means no cycle is open; pending items are then
    // cleared, not fetched.
    when (val result = repository.getJson(ENDPOINT_CICLO_ACTIVO)) {
        is FenixCallResult.Success -> {
            val active = parseCiclo(result)
            ciclo.value = active
            if (active == null) {
                pendientes.value = emptyList()
            } else {
                cargarPendientes(repository, error, pendientes, active.id)
            }
        }
        is FenixCallResult.Failure -> {
            ciclo.value = null
            pendientes.value = emptyList()
            error.value = result.message
        }
    }
    // Only lowered after the pending items have loaded too, so the count view never appears with
    // an empty list that is still loading.
    loading.value = false
}

/**
 * Posts the counted quantity for the selected product in the current cycle. The screen calls it
 * with saving already true; it returns early without a request when there is no cycle or
 * selection, and sets an error when the quantity is not a whole number of zero or more. The
 * caller's finally block resets saving on every path.
 */
internal suspend fun registrarConteo(
    repository: FenixRepository,
    ciclo: MutableState<ConteoCiclo?>,
    selected: MutableState<ConteoSugerencia?>,
    cantidad: MutableState<String>,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
    success: MutableState<String?>,
    pendientes: MutableState<List<ConteoPendiente>>,
    query: MutableState<String>,
    sugerencias: MutableState<List<ConteoSugerencia>>,
    searchGeneration: MutableState<Int>
) {
    val currentCiclo = ciclo.value ?: return
    val sugerencia = selected.value
    val pendiente = sugerencia?.pendiente ?: return
    // The input field keeps only digits, so from the screen this rejects only an empty string; the
    // negative check also covers values set by other callers.
    val cantidadFisica = cantidad.value.toIntOrNull()
    if (cantidadFisica == null || cantidadFisica < 0) {
        error.value = "Ingresa una cantidad física válida."
        return
    }

    saving.value = true
    error.value = null
    success.value = null

    // The body carries the product id and counted stock, with observaciones always an empty
    // string.
    val body = JSONObject()
        .put("producto_id", pendiente.productoId)
        .put("stock_contado", cantidadFisica)
        .put("observaciones", "")

    when (val result = repository.postJson("/api/inventario/control/ciclos/${currentCiclo.id}/conteos", body)) {
        is FenixCallResult.Success -> {
            success.value = result.response.message ?: "Conteo registrado."
            // On success the product is removed from the local list instead of reloading it, so it
            // stops appearing in suggestions and the header count drops by one.
            pendientes.value = pendientes.value.filterNot { it.productoId == pendiente.productoId }
            limpiarSeleccion(selected, cantidad, query, sugerencias, error, searchGeneration)
        }
        is FenixCallResult.Failure -> {
            // On any failure other than a 409 status, the selection and quantity are kept so the
            // user can retry.
            error.value = result.message
            // On a 409 the pending list is reloaded before the selection is cleared
            if (result.status == 409) {
                // The pending list is reloaded from the server, so it matches the server's current
                // state before the user picks another product.
                cargarPendientes(repository, error, pendientes, currentCiclo.id)
                limpiarSeleccion(selected, cantidad, query, sugerencias, error, searchGeneration)
            }
        }
    }

    saving.value = false
}

/**
 * Opens the ML Kit code scanner and feeds the scanned value into an exact, auto-selecting search.
 * It does nothing while a scan or save is running, and it lowers the scanning flag in each of the
 * success, cancel and failure listeners.
 */
private fun escanearCodigoBarras(
    barcodeScanner: GmsBarcodeScanner,
    scanning: MutableState<Boolean>,
    saving: MutableState<Boolean>,
    error: MutableState<String?>,
    success: MutableState<String?>,
    scope: CoroutineScope,
    query: MutableState<String>,
    selected: MutableState<ConteoSugerencia?>,
    sugerencias: MutableState<List<ConteoSugerencia>>,
    repository: FenixRepository,
    loadingSearch: MutableState<Boolean>,
    searchGeneration: MutableState<Int>,
    pendientes: MutableState<List<ConteoPendiente>>,
    cantidad: MutableState<String>
) {
    // Guards against starting a second scanner, and against a scan replacing the selection during
    // a save.
    if (scanning.value || saving.value) return

    scanning.value = true
    error.value = null
    success.value = null
    barcodeScanner.startScan()
        .addOnSuccessListener { barcode ->
            scanning.value = false
            // A missing raw value is handled like a blank one: it shows an error and no search
            // runs.
            val code = barcode.rawValue?.trim().orEmpty()
            if (code.isBlank()) {
                error.value = "El código escaneado está vacío."
                return@addOnSuccessListener
            }
            // The scanned code is shown in the search field, and any selection or earlier
            // suggestions are cleared before the lookup.
            query.value = code
            selected.value = null
            sugerencias.value = emptyList()
            // The lookup runs in a coroutine because buscarProductos suspends and the success
            // listener does not. The exact, auto-selecting lookup selects the pending product whose
            // code is the scanned one, or explains why none was selected.
            scope.launch {
                buscarProductos(
                    repository,
                    sugerencias,
                    loadingSearch,
                    searchGeneration,
                    error,
                    pendientes,
                    selected,
                    query,
                    cantidad,
                    success,
                    code,
                    true,
                    true
                )
            }
        }
        .addOnCanceledListener { scanning.value = false }
        .addOnFailureListener {
            // The exception's message is shown when it has one, otherwise a fixed text.
            scanning.value = false
            error.value = it.message ?: "No se pudo abrir el lector de código de barras."
        }
}
