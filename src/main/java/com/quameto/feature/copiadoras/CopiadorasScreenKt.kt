package com.quameto.feature.copiadoras

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.quameto.core.common.usd
import com.quameto.core.designsystem.FenixCard
import com.quameto.core.designsystem.fenixBlue

// Renders the card for one copier: the header with the device name, model and serial,
// the connection row, configuration and error messages, and the counter comparison sections.
@Composable
internal fun CopierCard(state: CopierLiveState) {
    val current = state.current
    val previous = state.previous
    // A previous closing with every counter at zero has no usable baseline, so no delta is computed.
    val realDelta = state.delta.takeIf { previous != null && !previous.allZero }
    // When the state has no delta but the previous closing has real counters, the delta is
    // recomputed here; a null result leads to the "counter lower than saved" message below.
    val productionDelta = realDelta ?: previous?.takeIf { !it.allZero }?.let {
        legacyAwareDeltaP02B3(current, it)
    }
    // The third argument tells the estimate whether the delta came from the state or was
    // recomputed here. With no delta the estimate is 0.0, but it is only shown when
    // productionDelta is non-null.
    val saleEstimate = productionDelta?.let { estimatedSaleP02B3(state, it, realDelta != null) } ?: 0.0
    FenixCard(
        title = state.config.nombre,
        subtitle = buildString {
            // A blank detected model falls back to the configured model; a blank or null serial
            // leaves the " · S/N" suffix off entirely.
            append(state.detectedModel?.takeIf { it.isNotBlank() } ?: state.config.modelo)
            (state.detectedSerial ?: state.config.serie).takeUnless { it.isNullOrBlank() }?.let { append(" · S/N $it") }
        },
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Surface(
                shape = RoundedCornerShape(100.dp),
                color = when {
                    state.reading -> MaterialTheme.colorScheme.primaryContainer
                    state.online -> MaterialTheme.colorScheme.secondaryContainer
                    else -> MaterialTheme.colorScheme.errorContainer
                },
            ) {
                CopierCardSurfaceContent(state = state)
            }
            Text(
                state.ip ?: "Sin conexión",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelLarge,
            )
        }
        state.error?.let {
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        state.configWarnings.forEach { warning ->
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                color = MaterialTheme.colorScheme.tertiaryContainer,
            ) {
                CopierCardWarningContent(warning = warning)
            }
        }
        if (current != null) {
            CounterSection(title = "Contador actual", value = current, config = state.config, physical = true)
            previous?.let { CounterSection(title = "Último cierre", value = it, config = state.config, physical = false) }
            when {
                // This branch is checked first because previous.allZero also forces
                // productionDelta to null, which would otherwise show the misleading "counter
                // lower" error.
                previous?.allZero == true -> Text(
                    "FENIX devuelve todos los contadores anteriores en 0. No calculamos producción para evitar tratar una primera lectura histórica como venta.",
                    color = MaterialTheme.colorScheme.tertiary,
                    style = MaterialTheme.typography.bodySmall,
                )
                productionDelta != null -> {
                    CounterSection(
                        title = "Desde último cierre",
                        value = productionDelta,
                        config = state.config,
                        physical = false,
                        emphasize = true,
                    )
                    Text(
                        "Estimado: ${saleEstimate.usd()}",
                        color = fenixBlue,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // Reached only when a non-zero previous closing exists but no delta could be
                // produced.
                previous != null -> Text(
                    "Algún contador actual es menor al último guardado en FENIX. No se calcula producción.",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        } else if (!state.reading && state.error.isNullOrBlank()) {
            Text("Equipo no disponible en la red.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
