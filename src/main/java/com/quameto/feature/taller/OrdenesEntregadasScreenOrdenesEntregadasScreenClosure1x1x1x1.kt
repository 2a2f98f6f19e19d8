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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.quameto.core.designsystem.ErrorText
import com.quameto.core.designsystem.LoadingButton
import com.quameto.core.network.FenixRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Composable lambda body for the delivered-orders filter panel. It holds no state of its own:
 * every field is hoisted MutableState owned by the caller, so reads here recompose on change and
 * writes go straight back to the screen.
 */
internal class OrdenesEntregadasScreenOrdenesEntregadasScreenClosure1x1x1x1(
    private val fechaInicio: MutableState<String>,
    private val fechaFin: MutableState<String>,
    private val busqueda: MutableState<String>,
    private val scope: CoroutineScope,
    private val repository: FenixRepository,
    private val onOpenWeb: (String) -> Unit,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val success: MutableState<String?>,
    private val entregas: MutableState<List<TallerEntregaRow>>,
    private val totals: MutableState<TallerEntregaTotals>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Date range filter
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Dates are kept as raw text with no parsing or validation here; whatever the user
                // types is handed to the load step unchanged.
                OutlinedTextField(
                    value = fechaInicio.value,
                    onValueChange = { fechaInicio.value = it },
                    singleLine = true,
                    label = { Text("Desde") },
                    modifier = Modifier.weight(1f),
                )
                OutlinedTextField(
                    value = fechaFin.value,
                    onValueChange = { fechaFin.value = it },
                    singleLine = true,
                    label = { Text("Hasta") },
                    modifier = Modifier.weight(1f),
                )
            }
            OutlinedTextField(
                value = busqueda.value,
                onValueChange = { busqueda.value = it },
                singleLine = true,
                label = { Text("RO / Placa / Cliente") },
                modifier = Modifier.fillMaxWidth(),
            )
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The button only launches the load; it does not check loading first, so a tap
                // while a load is running starts a second coroutine unless LoadingButton itself
                // ignores clicks in that state.
                LoadingButton(
                    text = "Cargar entregas",
                    loading = loading.value,
                    onClick = {
                        scope.launch(
                            block = OrdenesEntregadasScreenOrdenesEntregadasScreenClosure1x1x1x1x1x3x1x1x1(
                                repository,
                                fechaInicio,
                                fechaFin,
                                busqueda,
                                error,
                                success,
                                loading,
                                entregas,
                                totals,
                            )
                        )
                    },
                    modifier = Modifier.weight(1f),
                )
                // Opens a fixed path and ignores the current date range and search filters.
                OutlinedButton(
                    onClick = { onOpenWeb("/taller") },
                    modifier = Modifier.weight(1f),
                ) { Text("Ver en web") }
            }
            // ErrorText receives the message even when it is empty, so any hiding of an empty
            // error is left to ErrorText.
            ErrorText(error.value)
            // Blank and null success messages are both hidden, so clearing it to either value
            // removes the line.
            if (!success.value.isNullOrBlank()) {
                // The elvis fallback only satisfies the nullable type; the guard above already
                // excludes null.
                Text(success.value ?: "", fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
