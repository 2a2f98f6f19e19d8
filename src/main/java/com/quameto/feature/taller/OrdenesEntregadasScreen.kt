/*
 * Shows a screen that queries the sales-history endpoint for delivered orders, filtered by an
 * optional date range and search text, and lists each returned line with its totals. Pressing
 * Consultar launches a coroutine that calls the repository. On success, parseTallerEntregas turns
 * the JSON into rows and parseTallerEntregaTotals builds the totals, and the LazyColumn renders
 * them through TallerEntregaCard and TallerEntregaTotalRow. All screen state is remembered Compose
 * state, so values set from the coroutine redraw the list. The parsers accept several alternative
 * field names for each value and fall back to empty strings and 0.0.
 */
package com.quameto.feature.taller

import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.quameto.core.designsystem.FenixCard
import com.quameto.core.designsystem.FenixDatePickerField
import com.quameto.core.designsystem.FenixLoading
import com.quameto.core.designsystem.FenixMessageBox
import com.quameto.core.designsystem.FenixPrimaryButton
import com.quameto.core.designsystem.FenixSecondaryButton
import com.quameto.core.designsystem.FenixTextField
import com.quameto.core.designsystem.MessageLevel
import com.quameto.core.network.FenixCallResult
import com.quameto.core.network.FenixRepository

import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/**
 * The same path is used for the JSON query, for the Abrir web button and as the link text shown in
 * the first card.
 */
private const val TALLER_ENDPOINT_HISTORICO_VENTAS = "/api/detalle_orden/historico_ventas"

@Composable
fun OrdenesEntregadasScreen(
    repository: FenixRepository,
    onOpenWeb: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // The scope belongs to this composition, so a query launched from the button is tied to the
    // screen's lifetime in the composition.
    val scope = rememberCoroutineScope()
    // Dates are kept as the raw strings the picker or text field produces and are sent unchanged;
    // an empty string means no bound was chosen.
    var fechaInicio by remember { mutableStateOf("") }
    var fechaFin by remember { mutableStateOf("") }
    var busqueda by remember { mutableStateOf("") }
    // Replaced as a whole on each successful query, never appended to, so the list always reflects
    // the last response only.
    var entregas by remember { mutableStateOf<List<TallerEntregaRow>>(emptyList()) }
    // Starts from TallerEntregaTotals' defaults until the first successful query overwrites it.
    var totals by remember { mutableStateOf(TallerEntregaTotals()) }
    var loading by remember { mutableStateOf(false) }
    // Error and success are cleared together when a query starts, so at most the outcome of the
    // latest query is shown.
    var error by remember { mutableStateOf<String?>(null) }
    var success by remember { mutableStateOf<String?>(null) }

    LazyColumn(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            FenixCard(
                title = "Terminados / Entregados",
                subtitle = "Filtra ventas por rango de fechas."
            ) {
                Text("Enlace: $TALLER_ENDPOINT_HISTORICO_VENTAS")
                Text(
                    text = "Filtra por fecha_inicio / fecha_fin. Si no seleccionas fechas, el servidor puede devolver el historial completo o limitado según backend.",
                    fontWeight = FontWeight.SemiBold
                )
            }
        }

        item {
            FenixCard(
                title = "Filtros de entrega",
                subtitle = "${fechaInicio.ifBlank { "inicio" }} → ${fechaFin.ifBlank { "fin" }}"
            ) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The date picker is only used on API 26 and above; older devices get plain
                    // text fields where dates are typed by hand.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        FenixDatePickerField(
                            value = fechaInicio,
                            label = "Fecha inicio",
                            onValueChange = { fechaInicio = it },
                            modifier = Modifier.weight(1f)
                        )
                        FenixDatePickerField(
                            value = fechaFin,
                            label = "Fecha fin",
                            onValueChange = { fechaFin = it },
                            modifier = Modifier.weight(1f)
                        )
                    } else {
                        FenixTextField(fechaInicio, { fechaInicio = it }, "Fecha inicio", modifier = Modifier.weight(1f))
                        FenixTextField(fechaFin, { fechaFin = it }, "Fecha fin", modifier = Modifier.weight(1f))
                    }
                }
                FenixTextField(
                    value = busqueda,
                    onValueChange = { busqueda = it },
                    label = "Buscar cliente o producto (opcional)"
                )
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The lambda reads fechaInicio, fechaFin and busqueda when the coroutine runs,
                    // so the request uses whatever the fields hold at click time.
                    FenixPrimaryButton("Consultar", onClick = {
                        loading = true
                        error = null
                        success = null
                        scope.launch {
                            // All three parameters are passed even when blank; the card above
                            // notes that the server decides what an empty range returns.
                            val result = repository.getJson(
                                TALLER_ENDPOINT_HISTORICO_VENTAS,
                                mapOf("fecha_inicio" to fechaInicio, "fecha_fin" to fechaFin, "search" to busqueda)
                            )
                            when (result) {
                                is FenixCallResult.Success -> {
                                    // Rows are assigned before the totals because
                                    // parseTallerEntregaTotals uses them for the count and, when
                                    // the response has no totales object, for the sums.
                                    entregas = parseTallerEntregas(result.response.jsonObject, result.response.jsonArray)
                                    totals = parseTallerEntregaTotals(result.response.jsonObject, entregas)
                                    success = "Entregas obtenidas: ${entregas.size}"
                                }
                                is FenixCallResult.Failure -> error = result.message.ifBlank { "No se pudieron obtener entregas" }
                            }
                            // Reached after either branch of the when, so the spinner clears on both
                            // success and failure.
                            loading = false
                        }
                    }, modifier = Modifier.weight(1f))
                    // Only the endpoint path is handed to onOpenWeb; the chosen dates and search
                    // text are not included.
                    FenixSecondaryButton("Abrir web", onClick = { onOpenWeb(TALLER_ENDPOINT_HISTORICO_VENTAS) }, modifier = Modifier.weight(1f))
                }
                if (loading) FenixLoading("Consultando entregas...")
                error?.let { FenixMessageBox(it, MessageLevel.Error) }
                success?.let { FenixMessageBox(it, MessageLevel.Success) }
            }
        }

        item {
            FenixCard(title = "Totales del rango", subtitle = "Resumen recibido desde backend") {
                // These values come from totales when the server sends it, or else are summed from
                // the rows; either way they only change after a successful query.
                TallerEntregaTotalRow("Total ventas", moneyEntrega(totals.totalVentas))
                TallerEntregaTotalRow("Total ganancia", moneyEntrega(totals.totalGanancia))
                // In both branches of parseTallerEntregaTotals this is the number of parsed rows,
                // not a count sent by the server.
                TallerEntregaTotalRow("Cantidad detalles/ventas", totals.cantidadEntregas.toString())
            }
        }

        item {
            // This card only carries the count and the empty message; the rows themselves are
            // separate lazy items added after it.
            FenixCard(title = "Lista de entregados", subtitle = "${entregas.size} registros") {
                if (entregas.isEmpty()) {
                    Text("Sin entregas para mostrar.")
                }
            }
        }

        // The key leads with the row's index, so two rows that match on the other four fields, such
        // as an item billed twice on one order, still get unique keys, as a lazy list needs.
        itemsIndexed(entregas, key = { index, it -> "$index-${it.fecha}-${it.numeroOrden}-${it.producto}-${it.totalConIva}" }) { _, item ->
            TallerEntregaCard(item)
        }
    }
}

@Composable
private fun TallerEntregaCard(row: TallerEntregaRow) {
    // A blank order number becomes "-" and a blank date becomes "Sin fecha", so a row with none of
    // the expected keys still renders.
    FenixCard(
        title = "Orden ${row.numeroOrden.ifBlank { "-" }}",
        subtitle = row.fecha.ifBlank { "Sin fecha" }
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(text = row.nombreCliente.ifBlank { "Cliente sin nombre" }, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Text("Producto/servicio: ${row.producto.ifBlank { "-" }}")
            Text("Cantidad: ${row.cantidad}")
            Text("Precio unitario: ${moneyEntrega(row.precioUnitario)}")
            Text("IVA: ${roundMoney(row.ivaPercent)}%")
            Text("Total con IVA: ${moneyEntrega(row.totalConIva)}")
            Text("Ganancia: ${moneyEntrega(row.ganancia)}")
            // Each warning checks one field on its own, so a row can show several. A line with no
            // price or IVA keys parses both as 0.0 and therefore shows the IVA warning and the
            // zero-price warning. With no profit key, the low-profit warning also appears.
            if (row.ganancia <= 0.0) Text("⚠️ Ganancia baja o negativa. Revisar costo/precio.", fontWeight = FontWeight.SemiBold)
            // This is an exact Double comparison, so only a parsed value of exactly 15.0
            // suppresses the warning.
            if (row.ivaPercent != 15.0) Text("⚠️ IVA diferente a 15%. Revisar tarifa aplicada.", fontWeight = FontWeight.SemiBold)
            if (row.precioUnitario <= 0.0) Text("⚠️ Precio unitario en cero.", fontWeight = FontWeight.SemiBold)
            if (row.diagnostico.isNotEmpty()) {
                HorizontalDivider()
                Text("Diagnóstico de inconsistencias:", fontWeight = FontWeight.Bold)
                row.diagnostico.forEach { item -> Text("• $item") }
            }
        }
    }
}

@Composable
private fun TallerEntregaTotalRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text(label)
        Text(value, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Builds one TallerEntregaRow per JSON object in the response. Each field takes the first alias
 * that holds a usable value, for example "fecha", then "fecha_entrega", then "created_at".
 */
private fun parseTallerEntregas(jsonObject: JSONObject?, jsonArray: JSONArray?): List<TallerEntregaRow> {
    // The first source found wins: a top-level array, then the data, entregas, items and results
    // keys in that order. optJSONArray yields null for a missing or non-array key, so the chain
    // moves on to the next key.
    val source = jsonArray
        ?: jsonObject?.optJSONArray("data")
        ?: jsonObject?.optJSONArray("entregas")
        ?: jsonObject?.optJSONArray("items")
        ?: jsonObject?.optJSONArray("results")
        ?: return emptyList()
    return (0 until source.length()).mapNotNull { index ->
        val item = source.optJSONObject(index) ?: return@mapNotNull null
        TallerEntregaRow(
            fecha = item.firstStringEntrega("fecha", "fecha_entrega", "created_at"),
            numeroOrden = item.firstStringEntrega("numero_orden", "orden", "id_orden"),
            nombreCliente = item.firstStringEntrega("nombre_cliente", "cliente", "cliente_nombre"),
            producto = item.firstStringEntrega("producto", "descripcion", "nombre"),
            cantidad = item.firstDoubleEntrega("cantidad"),
            precioUnitario = item.firstDoubleEntrega("precio_unitario", "precio", "pvp_unitario"),
            ivaPercent = item.firstDoubleEntrega("iva_percent", "iva", "porcentaje_iva"),
            totalConIva = item.firstDoubleEntrega("total_con_iva", "total", "total_linea"),
            ganancia = item.firstDoubleEntrega("ganancia", "utilidad", "utilidad_total"),
            diagnostico = parseDiagnosticoEntrega(item.opt("diagnostico"))
        )
    }
}

/**
 * Server totals take priority over sums computed on the device. If totales exists but lacks all
 * three alias keys for a value, that value becomes 0.0 rather than falling back to the row sums.
 */
private fun parseTallerEntregaTotals(jsonObject: JSONObject?, fallbackRows: List<TallerEntregaRow>): TallerEntregaTotals {
    val totales = jsonObject?.optJSONObject("totales")
    if (totales != null) {
        return TallerEntregaTotals(
            totalVentas = totales.firstDoubleEntrega("total_ventas", "total", "total_entregas"),
            totalGanancia = totales.firstDoubleEntrega("total_ganancia", "ganancia", "utilidad"),
            cantidadEntregas = fallbackRows.size
        )
    }
    // Fallback: for two rows with totals 10.5 and 4.5, totalVentas is roundMoney(15.0).
    return TallerEntregaTotals(
        totalVentas = roundMoney(fallbackRows.sumOf { it.totalConIva }),
        totalGanancia = roundMoney(fallbackRows.sumOf { it.ganancia }),
        cantidadEntregas = fallbackRows.size
    )
}

/**
 * Accepts either a JSON array of messages or a single delimited string. For example, "sin costo |
 * precio; null" gives ["sin costo", "precio"], since blank pieces and the literal "null" are
 * dropped.
 */
private fun parseDiagnosticoEntrega(raw: Any?): List<String> {
    // opt returns JSONObject.NULL for an explicit JSON null, so both forms of null are checked.
    if (raw == null || raw == JSONObject.NULL) return emptyList()
    return when (raw) {
        is JSONArray -> (0 until raw.length()).mapNotNull { raw.optString(it, "").trim().takeIf { value -> value.isNotBlank() } }
        is String -> raw.split("|", "\n", ";").map { it.trim() }.filter { it.isNotBlank() && it.lowercase() != "null" }
        else -> emptyList()
    }
}

/**
 * Tries each name in order and returns the first trimmed value that is not blank and not the text
 * "null". If "fecha" holds "  ", the lookup moves on to "fecha_entrega". It returns "" when no
 * name matches.
 */
private fun JSONObject.firstStringEntrega(vararg names: String): String {
    names.forEach { name ->
        if (has(name) && !isNull(name)) {
            // toString lets numeric fields such as an order id of 42 come back as "42".
            val value = opt(name).toString().trim()
            if (value.isNotBlank() && value.lowercase() != "null") return value
        }
    }
    return ""
}

/**
 * Numbers are used as they are. Strings are cleaned by removing "$" and spaces and turning commas
 * into dots, so "$ 12,50" becomes 12.5. A string that still fails to parse does not stop the
 * search; the next name is tried, and 0.0 is returned if none parse.
 */
private fun JSONObject.firstDoubleEntrega(vararg names: String): Double {
    names.forEach { name ->
        if (has(name) && !isNull(name)) {
            val value = when (val raw = opt(name)) {
                null, JSONObject.NULL -> null
                is Number -> raw.toDouble()
                else -> raw.toString().trim().replace("$", "").replace(" ", "").replace(",", ".").toDoubleOrNull()
            }
            if (value != null) return value
        }
    }
    return 0.0
}

/**
 * Formats an amount by putting a dollar sign in front of roundMoney's result, the same form used
 * in the cards and the totals.
 */
private fun moneyEntrega(value: Double): String = "$${roundMoney(value)}"
