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
import com.quameto.core.network.FenixRepository
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

/**
 * Counting screen for the open inventory cycle. With no cycle it offers to open one. Otherwise it
 * lets the user pick one pending product, by scan or search, and save its final counted quantity.
 * State lives in MutableState holders so the helper functions can read and write it outside the
 * composable scope.
 */
@Composable
fun ConteoMercaderiaScreen(
    repository: FenixRepository,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Each state is kept both as a holder, passed to helpers so their writes reach the UI, and as
    // a delegated var for reading and writing here.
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
    val cargandoState = remember { mutableStateOf(true) }
    val cargando by cargandoState
    val cargandoBusquedaState = remember { mutableStateOf(false) }
    var cargandoBusqueda by cargandoBusquedaState
    val escaneandoState = remember { mutableStateOf(false) }
    val escaneando by escaneandoState
    val guardandoState = remember { mutableStateOf(false) }
    var guardando by guardandoState
    // Acts as a trigger: the button sets it, the LaunchedEffect below does the work while it is
    // true, and the finally block clears it. That also disables the button, so a second tap cannot
    // start a second open.
    var abriendoCiclo by remember { mutableStateOf(false) }
    // Generation counter handed to every search and to limpiarSeleccion, so a search result that
    // arrives after a newer search or a reset can be recognised as stale.
    val generacionBusquedaState = remember { mutableStateOf(0) }
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val successState = remember { mutableStateOf<String?>(null) }
    var success by successState
    val buscarFocusRequester = remember { FocusRequester() }
    val teclado = LocalSoftwareKeyboardController.current
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val escaneador = remember(context) {
        GmsBarcodeScanning.getClient(context)
    }
    // Runs once per composition entry. It loads the current cycle and its pending products and
    // clears cargando when done.
    LaunchedEffect(Unit) {
        cargarEstado(repository, cargandoState, errorState, cicloState, pendientesState)
    }
    // Focus the search field once the cycle is loaded and nothing is selected
    LaunchedEffect(
        seleccion,
        ciclo?.id,
        cargando
    ) {
        // Focus is only requested when the search field is actually composed. That requires
        // loading to be finished, a cycle to exist and no product selected.
        if (!cargando && ciclo != null && seleccion == null) {
            // Yields one frame so the OutlinedTextField has attached its focusRequester before
            // focus is requested. A request before attachment throws.
            yield()
            // requestFocus throws if the requester is not attached, for example when state changes
            // again in the same frame. The failure is ignored instead of crashing.
            runCatching {
                buscarFocusRequester.requestFocus()
                teclado?.show()
            }
        }
    }
    // Debounced predictive search while typing
    LaunchedEffect(busqueda, seleccion?.pendiente?.productoId, pendientes) {
        // While a product is selected the search field is hidden, so typing-driven searches are
        // skipped.
        if (seleccion != null) return@LaunchedEffect
        val consulta = busqueda.trim()
        // Queries shorter than two characters clear the suggestions and any spinner instead of
        // searching. For example, "a" shows nothing, while "ab" searches after the delay.
        if (consulta.length < 2) {
            sugerencias = emptyList()
            cargandoBusqueda = false
            return@LaunchedEffect
        }
        // Debounce: this effect restarts on every keystroke, which cancels the delay. Only a query
        // left unchanged for 250 ms reaches the repository.
        delay(250)
        // Re-checks after the delay because seleccion or busqueda may have changed through other
        // state holders without restarting this effect.
        if (busqueda.trim() == consulta && seleccion == null) {
            // The two trailing false flags mark a predictive search, unlike the explicit IME
            // search, which passes true as the first flag.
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
                    ciclo?.sucursal?.let { sucursal ->
                        Text(
                            text = sucursal,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
                // The pending count is hidden while loading so a stale or empty list is not shown
                // as the real number.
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
            cargando -> Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator()
            }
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
                Button(
                    onClick = {
                        abriendoCiclo = true
                    },
                    enabled = !abriendoCiclo
                ) {
                    Text("Abrir ciclo")
                }
                if (abriendoCiclo) {
                    // Keyed on Unit inside the if block: the effect starts when abriendoCiclo
                    // turns true and is cancelled if the block leaves composition. The finally
                    // block still resets the flag on cancellation.
                    LaunchedEffect(Unit) {
                        error = null
                        success = null
                        try {
                            // Opens the cycle, then reads it back instead of using a return value.
                            // If inventarioActual returns null, ciclo stays null and pendientes
                            // becomes empty.
                            repository.abrirInventario()
                            val abierto = repository.inventarioActual()
                            ciclo = abierto
                            pendientes = abierto?.let {
                                repository.inventarioPendientes(it.id)
                            }.orEmpty()
                            success = "Ciclo abierto correctamente."
                        } catch (e: Throwable) {
                            // Any failure, including cancellation, surfaces only its message. A
                            // Throwable without a message leaves error null, so nothing is shown.
                            error = e.message
                        } finally {
                            abriendoCiclo = false
                        }
                    }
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
                    // Scanning is disabled while a scan, search or save is running, so only one
                    // flow at a time writes the shared state.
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
                                // Explicit search from the keyboard action. It runs even for a
                                // single character, unlike the debounced path, which needs two.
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

                    if (busqueda.isNotBlank() && busqueda.trim().length < 2) {
                        Text(
                            text = "Escribe al menos 2 caracteres para búsqueda predictiva.",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }

                    // The "no matches" message needs a query long enough to have searched, no
                    // search in flight and no error. Without these checks it would flash during
                    // the debounce or beside an error card.
                    if (busqueda.trim().length >= 2 && !cargandoBusqueda && sugerencias.isEmpty() && error == null) {
                        Text(
                            text = "No hay productos pendientes que coincidan.",
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }

                    LazyColumn(
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // The productoId key keeps card identity stable as suggestions change. Two
                        // suggestions with the same productoId would make LazyColumn throw.
                        items(sugerencias, key = { it.pendiente.productoId }) { item ->
                            Card(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // Selecting hides the search UI, which stops the search
                                        // effect, and resets the quantity so a value typed for
                                        // another product is not carried over.
                                        seleccion = item
                                        cantidad = ""
                                        sugerencias = emptyList()
                                    }
                            ) {
                                Column(
                                    modifier = Modifier.padding(12.dp),
                                    verticalArrangement = Arrangement.spacedBy(4.dp)
                                ) {
                                    Text(item.pendiente.nombre, fontWeight = FontWeight.SemiBold)
                                    Text(item.pendiente.codigo.ifBlank { "Sin código" })
                                    item.pendiente.codigoBarras?.takeIf { it.isNotBlank() }?.let {
                                        Text("Barras: $it", color = MaterialTheme.colorScheme.onSurfaceVariant)
                                    }
                                    item.pendiente.sku?.takeIf { it.isNotBlank() }?.let {
                                        Text("SKU: $it", color = MaterialTheme.colorScheme.onSurfaceVariant)
                                    }
                                    Text("Stock teórico: ${item.pendiente.stockTeorico.decimalText()}")
                                    Text("Contado: ${item.pendiente.cantidadContada.decimalText()}")
                                    Text("Diferencia: ${item.pendiente.diferencia.decimalText()}")
                                }
                            }
                        }
                    }
                } else {
                    // The else branch only runs when seleccion is not null, so the assertion
                    // cannot fail here.
                    val elegido = seleccion!!
                    Card(modifier = Modifier.fillMaxWidth()) {
                        Column(
                            modifier = Modifier.padding(12.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            Text(elegido.pendiente.nombre, fontWeight = FontWeight.SemiBold)
                            Text(elegido.pendiente.codigo.ifBlank { "Sin código" })
                            elegido.pendiente.codigoBarras?.takeIf { it.isNotBlank() }?.let {
                                Text("Barras: $it", color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                            elegido.pendiente.sku?.takeIf { it.isNotBlank() }?.let {
                                Text("SKU: $it", color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                            Text("Stock teórico: ${elegido.pendiente.stockTeorico.decimalText()}")
                            Text("Contado actual: ${elegido.pendiente.cantidadContada.decimalText()}")
                        }
                    }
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
                    if (guardando) {
                        // Same trigger pattern as opening a cycle: guardando starts the effect,
                        // disables Save and Limpiar, and is cleared in finally even on failure.
                        LaunchedEffect(Unit) {
                            try {
                                // This re-check guards the case where cantidad changes between the
                                // button tap and the effect starting.
                                val total = cantidad.toIntOrNull() ?: throw IllegalArgumentException("Cantidad inválida")
                                // If the selection vanished meanwhile, the effect returns early
                                // and nothing is saved. The finally block still clears guardando.
                                val actual = seleccion ?: return@LaunchedEffect
                                val resp = repository.guardarInventario(actual.pendiente.productoId, total)
                                success = resp.mensaje
                                // Pending products are reloaded after the save so the list and the
                                // header count reflect the server.
                                pendientes = ciclo?.let {
                                    repository.inventarioPendientes(it.id)
                                }.orEmpty()
                                // The selection is cleared only after a successful save. On error
                                // the product and quantity stay in place so the user can retry.
                                limpiarSeleccion(
                                    seleccionState,
                                    cantidadState,
                                    busquedaState,
                                    sugerenciasState,
                                    errorState,
                                    generacionBusquedaState
                                )
                            } catch (e: Throwable) {
                                error = e.message
                            } finally {
                                guardando = false
                            }
                        }
                    }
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

                // Shown under the search UI once every pending product of the cycle has been
                // counted, or when the cycle had none.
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
