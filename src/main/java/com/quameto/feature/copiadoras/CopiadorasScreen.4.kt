package com.quameto.feature.copiadoras

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quameto.core.designsystem.fenixBlue
import org.json.JSONArray

/**
 * Renders one snapshot's counters under a title; emphasize switches the title to the brand color.
 */
@Composable
private fun CounterSection(
    title: String,
    value: CounterSnapshot,
    config: CopierConfig,
    physical: Boolean,
    emphasize: Boolean = false,
) {
    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Text(
            title,
            color = if (emphasize) fenixBlue else MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelLarge,
        )
        // Each counter line is shown only when the copier is configured for that kind, so a
        // black-and-white copier never lists color counts.
        if (config.tieneCopiaBn) CounterLine("B/N", value.copiaBn)
        if (config.tieneImpresionBn) CounterLine("Impresión B/N", value.impresionBn)
        if (config.tieneCopiaColor) CounterLine("Color", value.copiaColor)
        if (config.tieneImpresionColor) CounterLine("Impresión color", value.impresionColor)
        // The machine total appears only for physical readings and only when positive; a zero
        // reading is hidden rather than shown as 0.
        if (physical && value.totalMaquina > 0L) CounterLine("Total", value.totalMaquina)
    }
}

@Composable
private fun CounterLine(label: String, value: Long) {
    // SpaceBetween pushes the label left and the count right across the full width.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, style = MaterialTheme.typography.bodyMedium)
        Text(value.toString(), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
    }
}

// Uses the already parsed array when given; otherwise parses raw, falling back to an empty array.
private fun parseCopiers(raw: String, parsed: JSONArray?): List<CopierConfig> {
    // Malformed raw text yields an empty list instead of throwing, so callers never see a parse
    // exception.
    val array = parsed ?: runCatching { JSONArray(raw) }.getOrDefault(JSONArray())
    return buildList {
        for (index in 0 until array.length()) {
            // Non-object entries are skipped, so one bad element drops only itself and later
            // copiers still load.
            val item = array.optJSONObject(index) ?: continue
            add(
                CopierConfig(
                    id = item.optInt("id"),
                    nombre = item.optString("nombre", "Copiadora"),
                    modelo = item.optString("modelo", ""),
                    serie = item.optString("serie").takeIf { it.isNotBlank() && it != "null" },
                    sucursalId = item.optLong("sucursal_id").takeIf { it > 0L },
                    tieneCopiaBn = jsonBool(item, "tiene_copia_bn"),
                    tieneImpresionBn = jsonBool(item, "tiene_impresion_bn"),
                    tieneCopiaColor = jsonBool(item, "tiene_copia_color"),
                    tieneImpresionColor = jsonBool(item, "tiene_impresion_color"),
                    tarifaCopiaBn = item.optDouble("tarifa_copia_bn", 0.0),
                    tarifaImpresionBn = item.optDouble("tarifa_impresion_bn", 0.0),
                    tarifaCopiaColor = item.optDouble("tarifa_copia_color", 0.0),
                    tarifaImpresionColor = item.optDouble("tarifa_impresion_color", 0.0),
                )
            )
        }
    }
}
