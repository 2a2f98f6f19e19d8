/*
 * Draws the top of the geometry editing area: a row with a cancel action and a confirm action,
 * then an optional model name and a line with the model's width, height and radius. The class
 * holds only values passed in at construction. The confirm button reads draftCutouts when it is
 * clicked, so onDone receives whatever list the caller has stored in that state at that moment.
 * Cancelling passes nothing back.
 */
package com.quameto.feature.cutter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Cabecera del área de geometría: cancelar, usar las marcas dibujadas y las
 * medidas del modelo.
 */
internal class GeometryWorkspaceHeader(
    private val modelName: String,
    private val modelWidthMm: Double,
    private val modelHeightMm: Double,
    private val modelRadiusMm: Double,
    private val onCancel: () -> Unit,
    private val onDone: (List<CutterCutoutData>) -> Unit,
    private val draftCutouts: MutableState<List<CutterCutoutData>>
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            TextButton(onClick = onCancel) {
                Icon(Icons.Rounded.Close, null)
                Spacer(Modifier.width(6.dp))
                Text("Cancelar")
            }
            // The click lambda reads draftCutouts.value rather than a value captured during
            // composition, so onDone gets the current list even if it changed since the last
            // recomposition.
            Button(
                onClick = { onDone(draftCutouts.value) },
                colors = ButtonDefaults.buttonColors(containerColor = CutterBlue)
            ) {
                Icon(Icons.Rounded.Check, null)
                Spacer(Modifier.width(6.dp))
                Text("Usar estas marcas")
            }
        }

        // An empty or whitespace-only name hides both the name text and its 4 dp gap.
        if (modelName.isNotBlank()) {
            Spacer(Modifier.height(4.dp))
            Text(
                modelName,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        Spacer(Modifier.height(2.dp))
        // The measurement line is always shown, even when the name is hidden. Each of the three
        // numbers goes through formatMm and is joined into the pattern "<w> × <h> mm  ·  R <r>
        // mm".
        Text(
            "${formatMm(modelWidthMm)} × ${formatMm(modelHeightMm)} mm  ·  R ${formatMm(modelRadiusMm)} mm",
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
