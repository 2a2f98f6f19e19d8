/*
 * Shows the technical dashboard as one lazy list: a date filter card, a KPI card and one card per
 * profit row. Every piece of screen state is a remembered holder created here. Those holders go,
 * together with the repository and the coroutine scope, to DashboardFiltersCard, so whatever that
 * card writes into kpis or ganancias is redrawn by this list. The two parsers turn server JSON
 * into TallerDashboardKpis and TallerGananciaRow values, falling back to zero or empty text for
 * missing fields.
 */
package com.quameto.feature.taller

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quameto.core.designsystem.FenixCard
import com.quameto.core.network.FenixRepository
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun TallerDashboardScreen(
    repository: FenixRepository,
    onOpenWeb: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The holders live only as long as this screen stays composed; leaving it drops the typed
    // range and the loaded results.
    val scope = rememberCoroutineScope()
    val fechaInicio = remember { mutableStateOf("") }
    val fechaFin = remember { mutableStateOf("") }
    val loadingKpis = remember { mutableStateOf(false) }
    val loadingGanancias = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val success = remember { mutableStateOf<String?>(null) }
    // Raw replies are kept beside the parsed values, but this function reads only the parsed kpis
    // and ganancias.
    val kpiRaw = remember { mutableStateOf<String?>(null) }
    val kpis = remember { mutableStateOf<TallerDashboardKpis?>(null) }
    val gananciasRaw = remember { mutableStateOf<String?>(null) }
    val ganancias = remember { mutableStateOf<List<TallerGananciaRow>>(emptyList()) }

    LazyColumn(modifier = modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { Text("Dashboard técnico", style = MaterialTheme.typography.headlineSmall) }
        // DashboardFiltersCard returns a function that is invoked with the item scope, so the card
        // is drawn inside this list item.
        item {
            DashboardFiltersCard(
                onOpenWeb, fechaInicio, fechaFin, scope, repository, loadingKpis, error, success,
                kpiRaw, kpis, loadingGanancias, gananciasRaw, ganancias,
            )(this)
        }
        // The KPI card appears only once kpis holds a value; until then the list has just the
        // title, the filters and any rows.
        kpis.value?.let { k ->
            item {
                FenixCard(title = "KPIs", subtitle = "Órdenes del rango por estado.") {
                    Text("Total órdenes: ${k.totalOrdenes}")
                    Text("Pendientes: ${k.pendientes} · Diagnóstico: ${k.diagnostico}")
                    Text("Reparadas: ${k.reparadas} · No reparadas: ${k.noReparadas}")
                    Text("Entregadas: ${k.entregadas} · Garantías: ${k.garantias} · Anuladas: ${k.anuladas}")
                    Text("Ingresos: $${roundMoney(k.ingresos)}")
                    Text("Ganancia: $${roundMoney(k.ganancia)}")
                    Text("Ticket promedio: $${roundMoney(k.ticketPromedio)}")
                }
            }
        }
        // One card per row, in list order, and an empty list adds nothing. Margen is shown with a
        // percent sign exactly as received, without scaling.
        items(ganancias.value) { row ->
            FenixCard(title = "Orden ${row.orden} · ${row.cliente}", subtitle = row.fecha) {
                Text("${row.producto} × ${row.cantidad}")
                Text("Total: $${roundMoney(row.total)} · Costo: $${roundMoney(row.costo)}")
                Text("Ganancia: $${roundMoney(row.ganancia)} · Margen: ${roundMoney(row.margen)}%")
            }
        }
    }
}

/** Only filled dates are sent, so a blank range lets the server choose it. */
internal fun buildDashboardParams(fechaInicio: String, fechaFin: String): Map<String, String> =
    mapOf("fecha_inicio" to fechaInicio.trim(), "fecha_fin" to fechaFin.trim()).filterValues { it.isNotBlank() }

/**
 * Accepts either a wrapper holding a kpis object or the flat object itself, and a null reply gives
 * all-zero KPIs. Missing keys read as 0, so {"kpis":{"reparadas":3}} yields reparadas 3 and every
 * other count and amount zero.
 */
internal fun parseDashboardKpis(json: JSONObject?): TallerDashboardKpis {
    val source = json?.optJSONObject("kpis") ?: json ?: JSONObject()
    return TallerDashboardKpis(
        totalOrdenes = source.optInt("total_ordenes"),
        pendientes = source.optInt("pendientes"),
        diagnostico = source.optInt("diagnostico"),
        reparadas = source.optInt("reparadas"),
        noReparadas = source.optInt("no_reparadas"),
        entregadas = source.optInt("entregadas"),
        garantias = source.optInt("garantias"),
        anuladas = source.optInt("anuladas"),
        ingresos = source.optDouble("ingresos", 0.0),
        ganancia = source.optDouble("ganancia", 0.0),
        ticketPromedio = source.optDouble("ticket_promedio", 0.0),
    )
}

/**
 * An explicit array wins over one inside the object, and ganancias is tried before data; when none
 * is present the result is an empty list.
 */
internal fun parseGananciasTaller(jsonObject: JSONObject?, jsonArray: JSONArray?): List<TallerGananciaRow> {
    val array = jsonArray ?: jsonObject?.optJSONArray("ganancias") ?: jsonObject?.optJSONArray("data") ?: return emptyList()
    return (0 until array.length()).mapNotNull { index ->
        val item = array.optJSONObject(index) ?: return@mapNotNull null
        TallerGananciaRow(
            fecha = item.optString("fecha"),
            orden = item.optString("orden"),
            cliente = item.optString("cliente"),
            producto = item.optString("producto"),
            cantidad = item.optDouble("cantidad", 0.0),
            total = item.optDouble("total", 0.0),
            costo = item.optDouble("costo", 0.0),
            ganancia = item.optDouble("ganancia", 0.0),
            margen = item.optDouble("margen", 0.0),
        )
    }
}
