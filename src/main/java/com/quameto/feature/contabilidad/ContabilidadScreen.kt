/*
 * Shows the accounting screen as a row of tabs over one content area, with the chosen section kept
 * in saveable state. The Resumen and Cuentas sections each fetch their own JSON once and build
 * their rows with the shared AmountRow. Caja chica gets the caller's session, and the remaining
 * sections hand a fixed list of EndpointSpec to GenericModuleScreen together with the repository
 * and the web-opening callback.
 */
package com.quameto.feature.contabilidad

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quameto.core.common.EndpointSpec
import com.quameto.core.common.usd
import com.quameto.core.designsystem.ErrorText
import com.quameto.core.designsystem.FenixCard
import com.quameto.core.designsystem.StatusHeader
import com.quameto.core.network.FenixCallResult
import com.quameto.core.network.FenixRepository
import com.quameto.feature.shared.GenericModuleScreen
import org.json.JSONObject

@Composable
fun ContabilidadScreen(
    repository: FenixRepository,
    onOpenWeb: (String) -> Unit,
    modifier: Modifier = Modifier,
    session: CajaSession,
) {
    // rememberSaveable keeps the chosen tab across configuration changes and process recreation;
    // an enum value can be saved as it is, so no custom saver is needed.
    var section by rememberSaveable { mutableStateOf(AccountingSection.Resumen) }
    Column(modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        StatusHeader("Contabilidad", section.label)
        // Compact tabs: the short label, and the full one for the section shown.
        ScrollableTabRow(selectedTabIndex = section.ordinal, edgePadding = 0.dp) {
            // Tabs are laid out in enum declaration order, which is what lets selectedTabIndex use
            // section.ordinal directly; reordering the enum moves both the tab and its index
            // together.
            AccountingSection.entries.forEach { item ->
                Tab(selected = item == section, onClick = { section = item }, text = { Text(if (item == section) item.label else item.shortLabel) })
            }
        }
        // weight(1f) gives the section whatever height is left under the header and tabs, so the
        // LazyColumn in CuentasSection gets a bounded height to scroll within.
        Box(Modifier.fillMaxWidth().weight(1f)) {
            when (section) {
                AccountingSection.Resumen -> ResumenSection(repository)
                AccountingSection.CajaChica -> CajaChicaScreen(repository, session)
                AccountingSection.Cuentas -> CuentasSection(repository)
                // The single query input is sent as fecha_inicio, while fecha_fin starts out as an
                // empty value.
                AccountingSection.Diario -> GenericModuleScreen(
                    "Libro diario", "Asientos contables por fecha.",
                    listOf(EndpointSpec(title = "Asientos del rango", path = "/api/contabilidad/diario", queryParamName = "fecha_inicio", defaultParams = mapOf("fecha_fin" to ""))),
                    repository, onOpenWeb,
                )
                AccountingSection.Estados -> GenericModuleScreen(
                    "Estados financieros", "Balance general y estado de resultados.",
                    listOf(
                        EndpointSpec(title = "Balance general", path = "/api/contabilidad/estados/balance"),
                        EndpointSpec(title = "Estado de resultados", path = "/api/contabilidad/estados/resultados"),
                    ),
                    repository, onOpenWeb,
                )
                AccountingSection.Bancos -> GenericModuleScreen(
                    "Bancos", "Cuentas bancarias y sus saldos.",
                    listOf(EndpointSpec(title = "Cuentas bancarias", path = "/api/contabilidad/bancos")),
                    repository, onOpenWeb,
                )
                // Starts on the accounts path, but editablePath lets the user type any path to
                // query.
                AccountingSection.Avanzado -> GenericModuleScreen(
                    "Avanzado", "Consulta directa de endpoints contables.",
                    listOf(EndpointSpec(title = "Consulta libre", path = "/api/contabilidad/cuentas", editablePath = true, notes = "Edite la ruta completa.")),
                    repository, onOpenWeb,
                )
            }
        }
    }
}

@Composable
private fun ResumenSection(repository: FenixRepository) {
    var snapshot by remember { mutableStateOf<FinancialSnapshot?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Keyed on the repository, so the fetch runs once per repository instance; snapshot and error
    // live in remember, so leaving this tab drops them and coming back fetches again.
    LaunchedEffect(repository) {
        // A success without a JSON object falls back to an empty object, which gives a snapshot of
        // all zeros.
        when (val result = repository.getJson("/api/contabilidad/resumen")) {
            is FenixCallResult.Success -> snapshot = financialSnapshotOf(result.response.jsonObject ?: JSONObject())
            is FenixCallResult.Failure -> error = result.message
        }
    }
    FenixCard(title = "Resumen financiero", subtitle = "Saldos a la fecha.") {
        ErrorText(error)
        snapshot?.let { s ->
            listOf("Activos" to s.assets, "Pasivos" to s.liabilities, "Patrimonio" to s.equity, "Ingresos" to s.income, "Gastos" to s.expenses)
                .forEach { (label, value) -> AmountRow(label, value) }
            // A result of exactly zero is labelled Utilidad; only a negative result shows Pérdida.
            AmountRow(if (s.result >= 0) "Utilidad" else "Pérdida", s.result, strong = true)
        }
    }
}

/**
 * Each missing key reads as 0.0, so a partial response still yields a full snapshot, for example
 * {"activos": 1200} gives 1200 assets and zero for the rest.
 */
internal fun financialSnapshotOf(json: JSONObject) = FinancialSnapshot(
    assets = json.optDouble("activos", 0.0),
    liabilities = json.optDouble("pasivos", 0.0),
    equity = json.optDouble("patrimonio", 0.0),
    income = json.optDouble("ingresos", 0.0),
    expenses = json.optDouble("gastos", 0.0),
)

@Composable
private fun CuentasSection(repository: FenixRepository) {
    var accounts by remember { mutableStateOf<List<AccountRow>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(repository) {
        // Stays at an empty list when the response has no object or no "cuentas" array; text
        // fields missing from an entry become empty strings and a missing saldo becomes 0.0.
        when (val result = repository.getJson("/api/contabilidad/cuentas")) {
            is FenixCallResult.Success -> accounts = result.response.jsonObject?.optJSONArray("cuentas")?.let { array ->
                (0 until array.length()).map { i ->
                    val item = array.getJSONObject(i)
                    AccountRow(item.getLong("id"), item.optString("codigo"), item.optString("grupo"), item.optString("nombre"), item.optDouble("saldo", 0.0), item.optString("tipo"))
                }
            }.orEmpty()
            is FenixCallResult.Failure -> error = result.message
        }
    }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { ErrorText(error) }
        // groupBy keeps the order in which groups first appear and the order of rows inside each
        // group; accounts with an empty grupo share one card with a blank title. Example: balances
        // 100.0 and -25.5 in one group give the total usd(74.5).
        items(accounts.groupBy { it.group }.toList()) { (group, rows) ->
            FenixCard(title = group, subtitle = "Total ${usd(rows.sumOf { it.balance })}") {
                rows.forEach { AmountRow("${it.code} ${it.name}", it.balance) }
            }
        }
    }
}

/**
 * Shared by both sections: strong makes the label and amount bold, and otherwise the amount is
 * semi-bold while the label stays normal.
 */
@Composable
internal fun AmountRow(label: String, value: Double, strong: Boolean = false) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, fontWeight = if (strong) FontWeight.Bold else FontWeight.Normal)
        Text(usd(value), fontWeight = if (strong) FontWeight.Bold else FontWeight.SemiBold)
    }
}
