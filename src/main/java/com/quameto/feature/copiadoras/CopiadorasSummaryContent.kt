/*
 * Shows three money amounts, each formatted by usd, and a full-width button that opens the close
 * dialog. Totals are fixed constructor values. The three MutableState holders are shared with the
 * caller, and reading them inside invoke makes Compose recompose this content when they change.
 * netTotal is shown exactly as passed and is not worked out from the other two amounts.
 */
package com.quameto.feature.copiadoras

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.quameto.core.common.usd
import com.quameto.core.designsystem.fenixBlue

/** Resumen de totales (bruto, descuento, neto) con el botón que abre el diálogo de cierre. */
internal class CopiadorasSummaryContent(
    private val canCloseToday: Boolean,
    private val estimatedTotal: Double,
    private val discountTotal: Double,
    private val netTotal: Double,
    private val loadingState: androidx.compose.runtime.MutableState<Boolean>,
    private val closingState: androidx.compose.runtime.MutableState<Boolean>,
    private val showCloseDialogState: androidx.compose.runtime.MutableState<Boolean>,
) {
    /**
     * As an operator, an instance is called like a composable function:
     * CopiadorasSummaryContent(...)() inside a composition.
     */
    @Composable
    operator fun invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) { Text("Bruto"); Text(usd(estimatedTotal), fontWeight = FontWeight.Bold) }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) { Text("Descuento / fallidas"); Text(usd(discountTotal), fontWeight = FontWeight.Bold) }
            HorizontalDivider()
            // Only this row uses fenixBlue and ExtraBold, which sets the net amount apart from the
            // two rows above.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text("TOTAL A RECAUDAR", color = fenixBlue, fontWeight = FontWeight.ExtraBold)
                Text(usd(netTotal), color = fenixBlue, fontWeight = FontWeight.ExtraBold)
            }
            // The button is enabled only when all three conditions hold. For example,
            // canCloseToday true, loadingState false and closingState true gives a disabled
            // button. A click does no closing work itself; it only sets showCloseDialogState to
            // true for the caller to act on.
            Button(
                onClick = { showCloseDialogState.value = true },
                modifier = Modifier.fillMaxWidth(),
                enabled = canCloseToday && !loadingState.value && !closingState.value,
            ) { CloseButtonLabel(closingState) }
            // The hint explains only the canCloseToday case. A button disabled merely by
            // loading or closing shows no text.
            if (!canCloseToday) {
                // Shown only when canCloseToday is false, whatever the loading and closing states
                // are.
                Text(
                    "El cierre se habilita cuando todos los equipos requeridos tengan una lectura válida.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
