/*
 * Shows a card for searching, choosing or creating a client through a `FenixRepository`, and
 * reports the chosen client to the caller through `onClientSelected`. Typing in the query field
 * starts a debounced search effect. The search button runs the same request at once, and it also
 * opens a prefilled create form when there are no matches or the server answers 404. Selecting a
 * result, picking Consumidor Final or creating a client writes that client's cedula back into the
 * query, clears the results and calls `onClientSelected`. Helper functions below read several
 * response shapes and key spellings, and they derive the identification type from the digit count.
 */
package com.quameto.feature.shared

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.quameto.core.designsystem.FenixCard
import com.quameto.core.designsystem.ErrorText
import com.quameto.core.designsystem.LoadingButton
import com.quameto.core.network.FenixCallResult
import com.quameto.core.network.FenixRepository

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

import java.util.Locale

/**
 * Keeps all its search and form state in local `remember` holders that are shared by the search
 * effect, the coroutines launched from the buttons and the UI. The `selectedClient` parameter is
 * only read, and changing the selection is left to the caller through `onClientSelected`. The
 * search button and the create button launch their work in a scope tied to the composition, so
 * leaving the screen cancels any request that is still running.
 */
@Composable
fun ClientLookupCard(
    repository: FenixRepository,
    selectedClient: ClientLookupSelection?,
    onClientSelected: (ClientLookupSelection) -> Unit,
    modifier: Modifier = Modifier,
    title: String = "Cliente",
    subtitle: String = "Búsqueda predictiva usando el endpoint común de clientes.",
    allowFinalConsumer: Boolean = false,
    showSearchButton: Boolean = true
) {
    val coroutineScope = rememberCoroutineScope()
    // The query starts from the selected client's cedula. `remember` has no keys here, so a later
    // change to `selectedClient` does not reset text the user has already typed.
    val query = remember { mutableStateOf(selectedClient?.cedula.orEmpty()) }
    // Search results are cut to 8 before they are stored, so this list never holds more than 8
    // clients.
    val results = remember { mutableStateOf<List<ClientLookupSelection>>(emptyList()) }
    val loadingSearch = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val success = remember { mutableStateOf<String?>(null) }

    // These fields hold the create form. Each one starts empty except the ID type, which defaults
    // to "Cédula". That value is passed through `canonicalIdentificationType` both in the payload
    // and in the fallback client.
    val showCreateForm = remember { mutableStateOf(false) }
    val createCedula = remember { mutableStateOf("") }
    val createNombre = remember { mutableStateOf("") }
    val createTelefono = remember { mutableStateOf("") }
    val createCorreo = remember { mutableStateOf("") }
    val createDireccion = remember { mutableStateOf("") }
    val createTipoIdentificacion = remember { mutableStateOf("Cédula") }
    val loadingCreate = remember { mutableStateOf(false) }

    // The effect is keyed on the query and the selected client. Any change to either one cancels
    // the run in progress, even during the delay or the request, and starts a new run with the
    // current values.
    LaunchedEffect(query.value, selectedClient) {
        val cleanQuery = query.value.trim()
        // When the cedula is blank, the name stands in for it. For example, cedula "" with nombre
        // "ANA" gives "ANA", so a query of "ANA" makes no request.
        val selectedQuery = selectedClient?.cedula?.ifBlank { selectedClient.nombre }.orEmpty().trim()
        // Fewer than 2 characters, or a query equal to the selected client's cedula (its name when
        // it has none), clears results without a request, so selecting a client does not search
        // for it again.
        if (cleanQuery.length < 2 || (selectedQuery.isNotBlank() && cleanQuery == selectedQuery)) {
            results.value = emptyList()
            loadingSearch.value = false
            return@LaunchedEffect
        }
        // Debounce typing before querying the server.
        delay(280)
        loadingSearch.value = true
        error.value = null
        success.value = null
        // The same trimmed text is sent under four query parameter names. A server that reads any
        // one of these names gets the search term.
        val result = repository.getJson(
            path = ENDPOINT_BUSCAR_CLIENTE,
            queryParams = mapOf("q" to cleanQuery, "term" to cleanQuery, "query" to cleanQuery, "busqueda" to cleanQuery)
        )
        // Ignore stale responses when the query changed meanwhile.
        if (query.value.trim() != cleanQuery) return@LaunchedEffect
        when (result) {
            is FenixCallResult.Success -> {
                // `parseClientLookupResults` accepts either a top-level array or an object that
                // wraps the clients. Only the first 8 matches are kept.
                results.value = parseClientLookupResults(result.response.jsonObject, result.response.jsonArray).take(8)
                // An empty result here leaves the success message null. Unlike the button search,
                // this path does not open the create form.
                if (results.value.isNotEmpty()) success.value = "${results.value.size} coincidencia(s). Toca una para seleccionarla."
            }
            is FenixCallResult.Failure -> {
                results.value = emptyList()
                error.value = result.message
            }
        }
        loadingSearch.value = false
    }

    // Skips both the debounce and the selected-client check, so pressing the button always queries
    // the server once the text is long enough. It is the only search path that reacts to "no
    // matches" by prefilling and opening the create form.
    fun lookupClientFromButton() = coroutineScope.launch {
        val cleanQuery = query.value.trim()
        // With fewer than 2 characters, only an error is shown and `loadingSearch` is left
        // unchanged.
        if (cleanQuery.length < 2) {
            error.value = "Ingrese al menos 2 caracteres para buscar."
            return@launch
        }
        loadingSearch.value = true
        error.value = null
        success.value = null
        val result = repository.getJson(
            path = ENDPOINT_BUSCAR_CLIENTE,
            queryParams = mapOf("q" to cleanQuery, "term" to cleanQuery, "query" to cleanQuery, "busqueda" to cleanQuery)
        )
        when (result) {
            is FenixCallResult.Success -> {
                results.value = parseClientLookupResults(result.response.jsonObject, result.response.jsonArray).take(8)
                // No matches means the current query is copied into the blank create fields and
                // the form is opened.
                if (results.value.isEmpty()) {
                    success.value = "No hay coincidencias. Puede crear el cliente nuevo."
                    fillCreateFormFromQuery(query, createCedula, createNombre)
                    showCreateForm.value = true
                } else success.value = "${results.value.size} coincidencia(s). Toca una para seleccionarla."
            }
            is FenixCallResult.Failure -> {
                // A "not found" answer is recognised by the text "404" anywhere in the lowercased
                // failure message. For example, "HTTP 404" with the query "0912345678" is all
                // digits, so it gets the message that asks for the ID. The same failure with the
                // query "Ana" gets the generic create message.
                result.message.lowercase().let { msg ->
                    results.value = emptyList()
                    error.value = when {
                        "404" in msg && cleanQuery.all { it.isDigit() } -> "No encontré resultados. Puede crear el cliente ingresando el ID."
                        "404" in msg -> "No encontré resultados. Puede crear el cliente nuevo."
                        else -> result.message
                    }
                    // The form opens only on a 404. Any other failure shows the server message and
                    // leaves the form as it was.
                    if ("404" in msg) {
                        fillCreateFormFromQuery(query, createCedula, createNombre)
                        showCreateForm.value = true
                    }
                }
            }
        }
        loadingSearch.value = false
    }

    // Runs validation, then the POST, then parses the response. `loadingCreate` is set before
    // validation, so the validation branch has to reset it before returning early.
    fun createClient() = coroutineScope.launch {
        loadingCreate.value = true
        error.value = null
        success.value = null
        // The first rule that fails decides the message, and in that case no request is sent.
        val validationMessage = validateClientBeforeCreate(createCedula.value, createNombre.value, createTelefono.value, createCorreo.value)
        if (validationMessage != null) {
            error.value = validationMessage
            loadingCreate.value = false
            return@launch
        }
        val payload = clientCreatePayload(
            cedula = createCedula.value,
            nombre = createNombre.value,
            telefono = createTelefono.value,
            correo = createCorreo.value,
            direccion = createDireccion.value,
            tipoIdentificacion = createTipoIdentificacion.value
        )
        val result = repository.postJson(ENDPOINT_CREAR_CLIENTE, payload)
        when (result) {
            is FenixCallResult.Success -> {
                // The fallback copies the form values, normalised the same way as the payload. It
                // is used when the response has no JSON object or no recognisable client in it.
                val created = parseCreatedClient(result.response.jsonObject, ClientLookupSelection(
                    id = createCedula.value.trim(),
                    cedula = createCedula.value.trim(),
                    nombre = createNombre.value.trim(),
                    telefono = createTelefono.value.filter { it.isDigit() },
                    correo = createCorreo.value.trim(),
                    direccion = createDireccion.value.trim(),
                    tipoIdentificacion = canonicalIdentificationType(createTipoIdentificacion.value, createCedula.value),
                    tipoContribuyente = canonicalTaxpayerType(createTipoIdentificacion.value, createCedula.value),
                    obligadoContabilidad = "No"
                ))
                if (created != null) {
                    // Setting the query restarts the search effect. The effect skips a new request
                    // only when the `selectedClient` it sees has this same cedula.
                    query.value = created.cedula
                    results.value = emptyList()
                    showCreateForm.value = false
                    success.value = "Cliente creado y seleccionado."
                    error.value = null
                    onClientSelected(created)
                }
            }
            is FenixCallResult.Failure -> error.value = result.message
        }
        loadingCreate.value = false
    }

    FenixCard(modifier = modifier, title = title, subtitle = subtitle) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The summary appears only when the caller passes a selected client. Phone, email and
            // address lines are left out when they are blank.
            selectedClient?.let { client ->
                Text(text = "Cliente seleccionado", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                Text(text = client.displayName)
                Text(text = "Documento: ${client.documentLabel}")
                if (client.telefono.isNotBlank()) Text(text = "Teléfono: ${client.telefono}")
                if (client.correo.isNotBlank()) Text(text = "Correo: ${client.correo}")
                if (client.direccion.isNotBlank()) Text(text = "Dirección: ${client.direccion}")
                HorizontalDivider()
            }

            OutlinedTextField(
                value = query.value,
                onValueChange = { query.value = it; error.value = null; success.value = null },
                label = { Text("Cliente") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true
            )

            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
                modifier = Modifier.fillMaxWidth()
            ) {
                if (showSearchButton) {
                    LoadingButton(
                        text = "Buscar cliente",
                        loading = loadingSearch.value,
                        modifier = Modifier.weight(1f),
                        onClick = ::lookupClientFromButton
                    )
                }
                // Toggling the form copies the query only into create fields that are still blank.
                // Values the user has already typed are kept.
                OutlinedButton(
                    onClick = {
                        fillCreateFormFromQuery(query, createCedula, createNombre)
                        showCreateForm.value = !showCreateForm.value
                        error.value = null
                        success.value = null
                    },
                    modifier = Modifier.weight(1f)
                ) { Text(if (showCreateForm.value) "Ocultar crear" else "Crear cliente") }
            }

            // Builds a fixed client with a 13-digit ID and RUC type and selects it directly, with
            // no request. Writing its cedula into the query means the effect compares it with
            // `selectedClient` once the caller passes this client back.
            if (allowFinalConsumer) {
                OutlinedButton(
                    onClick = {
                        val finalConsumer = ClientLookupSelection(
                            id = "9999999999999",
                            cedula = "9999999999999",
                            nombre = "CONSUMIDOR FINAL",
                            telefono = "",
                            correo = "",
                            direccion = "",
                            tipoIdentificacion = "RUC",
                            tipoContribuyente = "CONSUMIDOR FINAL",
                            obligadoContabilidad = "No"
                        )
                        query.value = finalConsumer.cedula
                        results.value = emptyList()
                        showCreateForm.value = false
                        error.value = null
                        success.value = "Consumidor Final seleccionado."
                        onClientSelected(finalConsumer)
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Usar Consumidor Final") }
            }

            ErrorText(error.value)
            // A blank or null success message renders nothing.
            success.value?.takeIf { it.isNotBlank() }?.let { Text(text = it, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold) }

            if (results.value.isNotEmpty()) {
                HorizontalDivider()
                Text(text = "Resultados", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                // The list is already limited when stored, and it is limited again here before
                // rendering.
                results.value.take(8).forEach { client ->
                    ClientResultCard(client) {
                        // A client with a blank cedula puts its name in the query, which the
                        // effect then takes as the selected client and does not search again.
                        query.value = client.cedula.ifBlank { client.nombre }
                        results.value = emptyList()
                        showCreateForm.value = false
                        error.value = null
                        success.value = "Cliente seleccionado: ${client.displayName}"
                        onClientSelected(client)
                    }
                }
            }

            if (showCreateForm.value) {
                HorizontalDivider()
                ClientCreateForm(
                    cedula = createCedula.value,
                    onCedulaChange = { createCedula.value = it },
                    nombre = createNombre.value,
                    onNombreChange = { createNombre.value = it },
                    telefono = createTelefono.value,
                    onTelefonoChange = { createTelefono.value = it },
                    correo = createCorreo.value,
                    onCorreoChange = { createCorreo.value = it },
                    direccion = createDireccion.value,
                    onDireccionChange = { createDireccion.value = it },
                    tipoIdentificacion = createTipoIdentificacion.value,
                    onTipoIdentificacionChange = { createTipoIdentificacion.value = it },
                    loading = loadingCreate.value,
                    onCreate = ::createClient
                )
            }
        }
    }
}

/**
 * Renders one search result. Tapping the card and pressing the "Seleccionar" button both call the
 * same `onSelect`.
 */
@Composable
private fun ClientResultCard(client: ClientLookupSelection, onSelect: () -> Unit) {
    FenixCard(modifier = Modifier.clickable(onClick = onSelect), title = client.displayName, subtitle = client.documentLabel) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            if (client.telefono.isNotBlank()) Text(text = "Teléfono: ${client.telefono}")
            if (client.correo.isNotBlank()) Text(text = "Correo: ${client.correo}")
            if (client.direccion.isNotBlank()) Text(text = "Dirección: ${client.direccion}")
            Button(onClick = onSelect, modifier = Modifier.fillMaxWidth()) { Text("Seleccionar") }
        }
    }
}

/**
 * Holds no state of its own: every value and change handler comes from `ClientLookupCard`. "Tipo
 * ID" is free text, and `canonicalIdentificationType` maps it later. The cedula field only
 * requests a number keyboard and does not filter what is typed.
 */
@Composable
private fun ClientCreateForm(
    cedula: String,
    onCedulaChange: (String) -> Unit,
    nombre: String,
    onNombreChange: (String) -> Unit,
    telefono: String,
    onTelefonoChange: (String) -> Unit,
    correo: String,
    onCorreoChange: (String) -> Unit,
    direccion: String,
    onDireccionChange: (String) -> Unit,
    tipoIdentificacion: String,
    onTipoIdentificacionChange: (String) -> Unit,
    loading: Boolean,
    onCreate: () -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(text = "Crear cliente", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
            OutlinedTextField(value = cedula, onValueChange = onCedulaChange, label = { Text("Cédula/RUC") }, modifier = Modifier.weight(1f), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
            OutlinedTextField(value = tipoIdentificacion, onValueChange = onTipoIdentificacionChange, label = { Text("Tipo ID") }, modifier = Modifier.weight(0.55f), singleLine = true)
        }
        OutlinedTextField(value = nombre, onValueChange = onNombreChange, label = { Text("Nombre") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        OutlinedTextField(value = telefono, onValueChange = onTelefonoChange, label = { Text("Teléfono") }, modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone), singleLine = true)
        OutlinedTextField(value = correo, onValueChange = onCorreoChange, label = { Text("Correo") }, modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email), singleLine = true)
        OutlinedTextField(value = direccion, onValueChange = onDireccionChange, label = { Text("Dirección") }, modifier = Modifier.fillMaxWidth(), minLines = 2)
        LoadingButton(text = "Guardar cliente", loading = loading, modifier = Modifier.fillMaxWidth(), onClick = onCreate)
    }
}

/**
 * Fills only create fields that are still blank. Digits from the query go to the cedula, and the
 * whole trimmed query goes to the name when it has any letter. For example, "Ana 0912" gives
 * cedula "0912" and name "Ana 0912". A query of "0912" fills only the cedula.
 */
private fun fillCreateFormFromQuery(query: MutableState<String>, createCedula: MutableState<String>, createNombre: MutableState<String>) {
    val clean = query.value.trim()
    if (createCedula.value.isBlank() && clean.any { it.isDigit() }) createCedula.value = clean.filter { it.isDigit() }
    if (createNombre.value.isBlank() && clean.any { it.isLetter() }) createNombre.value = clean
}

/**
 * Returns the message for the first rule that fails, or null when every rule passes. The phone is
 * checked by its digits alone, so "099-123-4567" gives 10 digits and passes. The address is not
 * checked.
 */
private fun validateClientBeforeCreate(cedula: String, nombre: String, telefono: String, correo: String): String? {
    if (cedula.trim().isBlank()) return "Ingrese la cédula/RUC del cliente."
    if (nombre.trim().isBlank()) return "Ingrese el nombre del cliente."
    if (telefono.trim().isBlank()) return "Ingrese el teléfono del cliente."
    val cleanPhone = telefono.filter { it.isDigit() }
    if (cleanPhone.length !in 9..10) return "El teléfono debe tener 9 o 10 dígitos."
    if (correo.trim().isBlank()) return "Ingrese el correo electrónico del cliente."
    if (!Regex("^[\\w.\\-+]+@[\\w.\\-]+\\.[A-Za-z]{2,}$").matches(correo.trim())) return "Ingrese un correo electrónico válido."
    return null
}

/**
 * Trims the text fields and keeps only the digits of the phone. The ID type and taxpayer type are
 * derived from the same raw type and trimmed ID, so they always agree. The last four keys are set
 * to fixed values.
 */
private fun clientCreatePayload(
    cedula: String,
    nombre: String,
    telefono: String,
    correo: String,
    direccion: String,
    tipoIdentificacion: String
): JSONObject {
    val cleanIdentification = cedula.trim()
    val cleanTipo = canonicalIdentificationType(tipoIdentificacion, cleanIdentification)
    val cleanTaxpayerType = canonicalTaxpayerType(tipoIdentificacion, cleanIdentification)
    return JSONObject()
        .put("identificacion", cleanIdentification)
        .put("nombre_razon_social", nombre.trim())
        .put("telefono", telefono.filter { it.isDigit() })
        .put("correo", correo.trim())
        .put("direccion", direccion.trim())
        .put("tipo_identificacion", cleanTipo)
        .put("tipo_contribuyente", cleanTaxpayerType)
        .put("obligado_contabilidad", "No")
        .put("estado", "Activo")
        .put("_source", "android")
}

/**
 * Looks for the client under "cliente", then "data", then "item", and finally in the root object.
 * When nothing readable is found, the fallback is returned. When `fallback` is non-null, the
 * result is therefore non-null too.
 */
private fun parseCreatedClient(jsonObject: JSONObject?, fallback: ClientLookupSelection?): ClientLookupSelection? {
    if (jsonObject == null) return fallback
    val root = jsonObject
    val source = root.optJSONObject("cliente")
        ?: root.optJSONObject("data")
        ?: root.optJSONObject("item")
        ?: root
    return clientFromJson(source) ?: fallback
}

/**
 * A top-level array wins. Otherwise the first array found under the listed keys is used. If none
 * of those keys holds an array, the response is read as one client from "cliente", from "data" or
 * from the object itself.
 */
private fun parseClientLookupResults(jsonObject: JSONObject?, jsonArray: JSONArray?): List<ClientLookupSelection> {
    val array = jsonArray
        ?: jsonObject?.optJSONArray("clientes")
        ?: jsonObject?.optJSONArray("data")
        ?: jsonObject?.optJSONArray("items")
        ?: jsonObject?.optJSONArray("results")
        ?: jsonObject?.optJSONArray("resultados")
    // Entries that are not objects, or objects with no cedula, name or phone, are dropped.
    if (array != null) return (0 until array.length()).mapNotNull { index -> clientFromJson(array.optJSONObject(index)) }
    val single = jsonObject?.optJSONObject("cliente") ?: jsonObject?.optJSONObject("data") ?: jsonObject
    return listOfNotNull(clientFromJson(single))
}

/**
 * Returns null unless at least one of cedula, name or phone is non-blank. Each field takes its
 * value from the first listed key that has a usable value. Missing types are derived from the
 * cedula.
 */
private fun clientFromJson(item: JSONObject?): ClientLookupSelection? {
    if (item == null) return null
    val cedula = firstStringClient(item, "cedula", "identificacion", "documento", "ruc", "dni")
    val nombre = firstStringClient(item, "nombre", "nombre_cliente", "cliente", "razon_social", "apellidos_nombres")
    val telefono = firstStringClient(item, "telefono", "celular", "movil", "phone")
    if (cedula.isBlank() && nombre.isBlank() && telefono.isBlank()) return null
    // "identificacion" serves both as a cedula key and as a last ID key. For example,
    // {"identificacion":"0912345678","nombre":"Ana"} gives "0912345678" for both the id and the
    // cedula.
    val id = firstStringClient(item, "id", "cliente_id", "id_cliente", "identificacion").ifBlank { cedula }
    return ClientLookupSelection(
        id = id,
        cedula = cedula,
        nombre = nombre,
        telefono = telefono,
        correo = firstStringClient(item, "correo", "email"),
        direccion = firstStringClient(item, "direccion", "address"),
        tipoIdentificacion = firstStringClient(item, "tipo_identificacion", "tipo_id", "tipo_documento").ifBlank { canonicalIdentificationType("", cedula) },
        tipoContribuyente = firstStringClient(item, "tipo_contribuyente").ifBlank { canonicalTaxpayerType("", cedula) },
        obligadoContabilidad = firstStringClient(item, "obligado_contabilidad").ifBlank { "No" }
    )
}

/**
 * JSON null, blank values and the literal text "null" (in any case) are treated as absent, and the
 * search moves on to the next key. Non-string values are converted with `toString`, so the number
 * 123 becomes "123". The result is "" when no key matches.
 */
private fun firstStringClient(item: JSONObject, vararg names: String): String {
    for (name in names) {
        if (!item.has(name)) continue
        val value = item.opt(name)?.takeIf { it != JSONObject.NULL }?.toString()?.trim().orEmpty()
        if (value.isNotBlank() && value.lowercase(Locale.ROOT) != "null") return value
    }
    return ""
}

/**
 * A recognised type name or code wins first, compared without regard to case. Otherwise the type
 * comes from the trimmed ID: 13 digits gives RUC, 10 digits gives Cédula, and anything else gives
 * Pasaporte. An empty ID passes the all-digits test but has length 0, so it also gives Pasaporte.
 */
private fun canonicalIdentificationType(rawType: String, identification: String): String {
    val normalized = rawType.trim().lowercase(Locale.ROOT)
    if (normalized in setOf("ruc", "04")) return "RUC"
    if (normalized in setOf("pasaporte", "passport", "06")) return "Pasaporte"
    if (normalized in setOf("cédula", "cedula", "05")) return "Cédula"
    val trimmed = identification.trim()
    if (trimmed.all { it.isDigit() } && trimmed.length == 13) return "RUC"
    return if (trimmed.all { it.isDigit() } && trimmed.length == 10) "Cédula" else "Pasaporte"
}

/**
 * Depends only on whether the derived ID type is RUC. For example, a raw type of "" with
 * "0912345678001" gives "Sociedad", while "0912345678" gives "Persona Natural".
 */
private fun canonicalTaxpayerType(rawType: String, identification: String): String =
    if (canonicalIdentificationType(rawType, identification) == "RUC") "Sociedad" else "Persona Natural"
/**
 * These paths are passed to `FenixRepository` unchanged.
 */
private const val ENDPOINT_BUSCAR_CLIENTE = "/api/clientes/buscar"
private const val ENDPOINT_CREAR_CLIENTE = "/api/clientes/crear"
