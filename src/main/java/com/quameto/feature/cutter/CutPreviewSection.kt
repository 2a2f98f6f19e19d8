/*
 * Draws the preview block: a bold heading, a CutPreview sized to the sheet, and a one-line caption
 * describing the model. All inputs come in through the constructor and nothing is remembered here,
 * so the block always shows the values it was built with.
 */
package com.quameto.feature.cutter

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.quameto.core.plotter.profile.PlotterCalibration

internal class CutPreviewSection(
    private val parsedWidth: Double?,
    private val parsedHeight: Double?,
    private val model: CutterModelData,
    private val calibration: PlotterCalibration,
    private val geometryOk: Boolean,
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Text(
            text = "VISTA PREVIA",
            fontWeight = FontWeight.Bold
        )

        // Falls back to the default sheet size when the input does not parse
        val previewWidth = parsedWidth ?: 120.0
        // Each side falls back on its own, so a null width with a height of 200.0 gives a 120.0 ×
        // 200.0 preview.
        val previewHeight = parsedHeight ?: 183.0
        CutPreview(
            previewWidth,
            previewHeight,
            model,
            calibration,
            geometryOk
        )

        Text(
            buildString {
                // The caption always starts with the model size and the fixed note about automatic
                // positioning.
                append("Modelo " + formatMm(model.widthMm) + " \u00d7 " + formatMm(model.heightMm) + " mm  \u2022  Posici\u00f3n autom\u00e1tica")
                if (model.geometryUpdated) {
                    append("  \u2022  ")
                    // The cutout note appears only after the model geometry has been updated. An
                    // empty list then reads as no internal cutouts, and three entries read as "3
                    // recorte(s) guardado(s)".
                    append(if (model.cutouts.isEmpty()) "Sin recortes internos" else "${model.cutouts.size} recorte(s) guardado(s)")
                }
            },
            modifier = Modifier.fillMaxWidth(),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
