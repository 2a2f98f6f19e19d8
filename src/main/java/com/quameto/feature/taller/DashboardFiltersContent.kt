/*
 * Renders the dashboard filter panel and wires its controls to state holders that the caller owns
 * and passes in. The two date fields write straight into those shared states. Each load button
 * starts an action object in the caller's coroutine scope and hands it the repository, the date
 * holders, its own loading flag and the shared error and success holders. The last part shows the
 * error and success messages from those same holders.
 */
package com.quameto.feature.taller

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.quameto.core.designsystem.ErrorText
import com.quameto.core.designsystem.LoadingButton
import com.quameto.core.network.FenixRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Dashboard body: date range inputs, the KPI and earnings load buttons, the web link and the status messages.
 */
internal class DashboardFiltersContent(
    private val onOpenWeb: (String) -> Unit,
    private val fechaInicio: MutableState<String>,
    private val fechaFin: MutableState<String>,
    private val scope: CoroutineScope,
    private val repository: FenixRepository,
    private val loadingKpis: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val success: MutableState<String?>,
    private val kpiRaw: MutableState<String?>,
    private val kpis: MutableState<TallerDashboardKpis?>,
    private val loadingGanancias: MutableState<Boolean>,
    private val gananciasRaw: MutableState<String?>,
    private val ganancias: MutableState<List<TallerGananciaRow>>,
) {
    /**
     * As an operator function, an instance is called like a composable function, and it recomposes
     * when any state value read here changes.
     */
    @Composable
    operator fun invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each keystroke replaces the whole string, and no format check happens here.
                OutlinedTextField(fechaInicio.value, { fechaInicio.value = it }, label = { Text("Fecha inicio") }, singleLine = true, modifier = Modifier.weight(1f))
                OutlinedTextField(fechaFin.value, { fechaFin.value = it }, label = { Text("Fecha fin") }, singleLine = true, modifier = Modifier.weight(1f))
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                LoadingButton("Cargar KPIs", loadingKpis.value, Modifier.weight(1f)) {
                    // Each click starts a separate coroutine in the shared scope, passing the
                    // state holders rather than their current strings.
                    scope.launch(block = LoadDashboardKpisAction(repository, loadingKpis, error, success, fechaInicio, fechaFin, kpiRaw, kpis))
                }
                LoadingButton("Ganancias", loadingGanancias.value, Modifier.weight(1f)) {
                    // Both actions share the error and success holders, so the message shown is
                    // whichever was written last.
                    scope.launch(block = LoadGananciasAction(repository, loadingGanancias, error, success, fechaInicio, fechaFin, gananciasRaw, ganancias))
                }
            }
            // The callback always receives the fixed path "/taller".
            OutlinedButton(onClick = { onOpenWeb("/taller") }, modifier = Modifier.fillMaxWidth()) {
                Text("Ver en versión web")
            }
            ErrorText(error.value)
            // A null or blank message renders nothing, and orEmpty only satisfies the nullable
            // type.
            if (!success.value.isNullOrBlank()) {
                Text(success.value.orEmpty(), fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
