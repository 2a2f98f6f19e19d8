/*
 * Renders a filterable console of endpoint cards, and each card sends one API call through the
 * repository and shows the result. GenericModuleScreen narrows the endpoint list by a text query
 * and gives each remaining spec to EndpointConsoleCard. Each card keeps its own path, query and
 * body inputs, and runEndpointCall turns them into a path, a query map and a JSON body, then sends
 * them by HTTP method. Endpoints marked dangerous must pass a confirmation dialog before execute
 * runs, and the web button uses the same path builder as the call.
 */
package com.quameto.feature.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quameto.core.common.EndpointSpec
import com.quameto.core.designsystem.ErrorText
import com.quameto.core.designsystem.FenixCard
import com.quameto.core.designsystem.JsonPreview
import com.quameto.core.designsystem.LoadingButton
import com.quameto.core.network.FenixCallResult
import com.quameto.core.network.FenixRepository
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun GenericModuleScreen(
    title: String,
    subtitle: String,
    endpoints: List<EndpointSpec>,
    repository: FenixRepository,
    onOpenWeb: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val filterState = remember { mutableStateOf("") }
    val filter = filterState.value
    // Recomputed only when the list or the filter text changes. Title, path and method are all
    // compared in lower case, so a query of " Post " trims to "post". It then keeps every POST
    // endpoint and any endpoint with "post" in its title or path.
    val filteredEndpoints = remember(endpoints, filter) {
        val query = filter.trim().lowercase()
        // A blank or whitespace-only query returns the original list, so nothing is hidden.
        if (query.isBlank()) {
            endpoints
        } else {
            endpoints.filter { endpoint ->
                endpoint.title.lowercase().contains(query) ||
                    endpoint.path.lowercase().contains(query) ||
                    endpoint.method.lowercase().contains(query)
            }
        }
    }

    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { GenericModuleHeader(title = title, subtitle = subtitle) }
        item {
            GenericModuleFilter(filter = filter, onFilterChange = { filterState.value = it })
        }

        // The key makes each card's remembered inputs follow its own endpoint when filtering
        // removes or reorders items. Lazy list keys must be unique, so no two specs may share the
        // same method, path and title.
        items(filteredEndpoints, key = { endpoint ->
            "${endpoint.method}:${endpoint.path}:${endpoint.title}"
        }) { endpoint ->
            EndpointConsoleCard(
                endpoint = endpoint,
                repository = repository,
                onOpenWeb = onOpenWeb,
            )
        }
    }
}

@Composable
fun EndpointConsoleCard(
    endpoint: EndpointSpec,
    repository: FenixRepository,
    onOpenWeb: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The scope belongs to this card, so a call still running is cancelled when the card leaves
    // composition, for example when the filter hides it.
    val scope = rememberCoroutineScope()
    val queryParamName = endpoint.queryParamName
    // These inputs are keyed on the endpoint path, so they reset to the spec's defaults when the
    // card is reused for a different path.
    var pathParam by remember(endpoint.path) { mutableStateOf(endpoint.pathParamPlaceholder) }
    var editablePathOverride by remember(endpoint.path) { mutableStateOf(endpoint.path) }
    var queryParam by remember(endpoint.path, queryParamName) {
        // The query field starts with the default value for the named parameter. It starts empty
        // when there is no parameter name or no default for it.
        mutableStateOf(queryParamName?.let { endpoint.defaultParams[it].orEmpty() } ?: "")
    }
    var body by remember(endpoint.path) { mutableStateOf(endpoint.bodyTemplate ?: "{}") }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var resultRaw by remember { mutableStateOf<String?>(null) }
    var pendingDangerousExecution by remember { mutableStateOf(false) }

    // Before awaiting the call, execute clears the previous error and result and turns on loading.
    // Afterwards it stores the raw response on success. On failure it stores the message and any
    // raw text the failure carries.
    fun execute() {
        scope.launch {
            loading = true
            error = null
            resultRaw = null
            val result = runEndpointCall(
                endpoint = endpoint,
                repository = repository,
                pathParam = pathParam,
                editablePathOverride = editablePathOverride,
                queryParam = queryParam,
                body = body,
            )
            when (result) {
                is FenixCallResult.Success -> resultRaw = result.response.raw
                is FenixCallResult.Failure -> {
                    error = result.message
                    resultRaw = result.raw
                }
            }
            loading = false
        }
    }

    // The dialog shows only while the flag is set. Confirming clears the flag and then runs
    // execute; dismissing or tapping outside only clears the flag.
    if (pendingDangerousExecution) {
        AlertDialog(
            onDismissRequest = { pendingDangerousExecution = false },
            confirmButton = {
                Button(onClick = {
                    pendingDangerousExecution = false
                    execute()
                }) {
                    DangerConfirmLabel()
                }
            },
            dismissButton = {
                TextButton(onClick = { pendingDangerousExecution = false }) {
                    DangerDismissLabel()
                }
            },
            title = { DangerDialogTitle() },
            text = { DangerDialogText() },
        )
    }

    FenixCard(
        modifier = modifier,
        title = endpoint.title,
        subtitle = "${if (endpoint.dangerous) "⚠️ " else ""}${endpoint.method.uppercase()} ${endpoint.path}",
    ) {
        endpoint.notes?.takeIf { it.isNotBlank() }?.let {
            Text(it, style = MaterialTheme.typography.bodySmall)
        }

        // One field serves two inputs. An editable-path endpoint edits the whole path, while any
        // other endpoint with a "{" in its path edits the value that fills its placeholders.
        if (endpoint.editablePath || endpoint.path.contains("{")) {
            OutlinedTextField(
                value = if (endpoint.editablePath) editablePathOverride else pathParam,
                onValueChange = {
                    if (endpoint.editablePath) {
                        editablePathOverride = it
                    } else {
                        pathParam = it
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                label = { EndpointPathLabel(endpoint) },
                singleLine = true,
            )
        }

        if (!queryParamName.isNullOrBlank()) {
            OutlinedTextField(
                value = queryParam,
                onValueChange = { queryParam = it },
                modifier = Modifier.fillMaxWidth(),
                label = { QueryParamLabel(queryParamName) },
                singleLine = true,
            )
        }

        // The body field appears for every non-GET method, and for a GET only if a template
        // exists. runEndpointCall still parses the body for a GET, so invalid text here fails the
        // call even though the body is never sent.
        if (endpoint.method.uppercase() != "GET" || endpoint.bodyTemplate != null) {
            OutlinedTextField(
                value = body,
                onValueChange = { body = it },
                modifier = Modifier.fillMaxWidth(),
                label = { BodyLabel() },
                maxLines = 12,
                minLines = 4,
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A dangerous endpoint only raises the confirmation flag here, and the call runs later
            // from the dialog.
            LoadingButton(
                text = if (endpoint.dangerous) "Ejecutar con cuidado" else "Ejecutar",
                loading = loading,
                modifier = Modifier.weight(1f),
                onClick = {
                    if (endpoint.dangerous) pendingDangerousExecution = true else execute()
                },
            )
            // A spec's web fallback path wins if it has one; otherwise the same path the API call
            // would use is opened.
            Button(
                onClick = {
                    endpoint.webFallbackPath?.let(onOpenWeb)
                    ?: onOpenWeb(buildEndpointPath(endpoint, pathParam, editablePathOverride))
                }
            ) {
                OpenWebLabel()
            }
        }

        // The chip's click does nothing; it only shows which query key the field above fills.
        if (!queryParamName.isNullOrBlank()) {
            AssistChip(
                onClick = {},
                label = { QueryChipLabel(queryParamName) },
            )
        }

        ErrorText(error)
        resultRaw?.let { raw ->
            HorizontalDivider()
            // The preview is limited to 2200 characters of the raw response.
            JsonPreview(raw = raw, maxChars = 2200)
        }
    }
}

private suspend fun runEndpointCall(
    endpoint: EndpointSpec,
    repository: FenixRepository,
    pathParam: String,
    editablePathOverride: String,
    queryParam: String,
    body: String,
): FenixCallResult {
    val path = buildEndpointPath(endpoint, pathParam, editablePathOverride)

    // The query starts as a copy of the spec defaults. A non-blank user value, trimmed, replaces
    // the default for the named key. With defaults {q="a"}, an input of " b " sends q="b", while a
    // blank input keeps q="a".
    val query = endpoint.defaultParams.toMutableMap()
    endpoint.queryParamName?.let { queryKey ->
        if (queryParam.isNotBlank()) query[queryKey] = queryParam.trim()
    }

    // A blank body becomes an empty object. Text that does not parse returns a Failure at once, so
    // no request is sent.
    val jsonBody = try {
        if (body.isBlank()) JSONObject() else JSONObject(body)
    } catch (e: Exception) {
        return FenixCallResult.Failure(message = "JSON inválido: ${e.message}")
    }

    // The method name is matched case-insensitively. GET sends only the query map, and the other
    // four methods send only the JSON body, never the query map.
    return when (endpoint.method.uppercase()) {
        "GET" -> repository.getJson(path, query)
        "POST" -> repository.postJson(path, jsonBody)
        "PATCH" -> repository.patchJson(path, jsonBody)
        "PUT" -> repository.putJson(path, jsonBody)
        "DELETE" -> repository.deleteJson(path, jsonBody)
        else -> FenixCallResult.Failure(message = "Método no soportado: ${endpoint.method}")
    }
}

private fun buildEndpointPath(
    endpoint: EndpointSpec,
    pathParam: String,
    editablePathOverride: String,
): String {
    return when {
        // In editable-path mode the trimmed override is used as given, and the placeholder value
        // is ignored.
        endpoint.editablePath -> editablePathOverride.trim()
        else -> replacePlaceholders(endpoint.path, pathParam)
    }
}

// Every {placeholder} in the template is replaced by the same trimmed value.
private fun replacePlaceholders(
    template: String,
    value: String,
): String {
    val cleanValue = value.trim()
    var path = template
    // The pattern matches a brace pair holding at least one non-brace character, so a literal "{}"
    // stays as written. For "/users/{id}/posts/{pid}" and a value of " 7 ", the result is
    // "/users/7/posts/7".
    val placeholderRegex = Regex("\\{[^}]+}")
    placeholderRegex.findAll(template).forEach { match ->
        path = path.replace(match.value, cleanValue)
    }
    return path
}

@Composable
private fun GenericModuleHeader(title: String, subtitle: String) {
    Text(title, style = MaterialTheme.typography.headlineSmall)
    Text(subtitle, style = MaterialTheme.typography.bodyMedium)
}

@Composable
private fun GenericModuleFilter(filter: String, onFilterChange: (String) -> Unit) {
    OutlinedTextField(
        value = filter,
        onValueChange = onFilterChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Filtrar por nombre, ruta o método") },
        singleLine = true,
    )
}

@Composable
private fun DangerDialogTitle() = Text("Confirmar operación")

@Composable
private fun DangerDialogText() = Text("Esta operación modifica datos en el servidor. ¿Desea ejecutarla?")

@Composable
private fun DangerConfirmLabel() = Text("Ejecutar")

@Composable
private fun DangerDismissLabel() = Text("Cancelar")

@Composable
private fun EndpointPathLabel(endpoint: EndpointSpec) =
    Text(if (endpoint.editablePath) "Ruta" else endpoint.pathParamLabel ?: "Parámetro de ruta")

@Composable
private fun QueryParamLabel(queryParamName: String) = Text("Parámetro $queryParamName")

@Composable
private fun BodyLabel() = Text("Cuerpo JSON")

@Composable
private fun OpenWebLabel() = Text("Abrir web")

/**
 * The chip shows the query key in URL form, e.g. "?page=" for a key named page.
 */
@Composable
private fun QueryChipLabel(queryParamName: String) = Text("Consulta: ?$queryParamName=")
