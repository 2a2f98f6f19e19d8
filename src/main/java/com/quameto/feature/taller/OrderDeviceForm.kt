/*
 * Renders the device section of a workshop order as a Compose form that edits state held by the
 * caller. The class takes MutableState handles and reads them during composition, so any write
 * from a callback here or elsewhere causes a recomposition. The form has two modes, chosen by
 * whether selectedDeviceModel is null: a search mode with a query, up to eight result buttons and
 * a create-model button, or a summary of the chosen model with a button that returns to search.
 * The identity fields idModelo, marca, modelo, modeloTecnico and fotoEquipo are cleared whenever
 * the query changes or the selection is dropped.
 */
package com.quameto.feature.taller

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Holds no state of its own; every field is a handle the caller owns, so the values outlive
 * recompositions of this form and stay visible to whoever builds the order from them.
 */
internal class OrderDeviceForm(
    private val fallaReportada: MutableState<String>,
    private val selectedDeviceModel: MutableState<TallerDeviceModel?>,
    private val modelSearchQuery: MutableState<String>,
    private val idModelo: MutableState<Int>,
    private val marca: MutableState<String>,
    private val modelo: MutableState<String>,
    private val modeloTecnico: MutableState<String>,
    private val fotoEquipo: MutableState<String>,
    private val loadingModelSearch: MutableState<Boolean>,
    private val modelResults: MutableState<List<TallerDeviceModel>>,
    private val createModelError: MutableState<String>,
    private val error: MutableState<String>,
    private val success: MutableState<String>,
    private val newModelMarca: MutableState<String>,
    private val newModelComercial: MutableState<String>,
    private val newModelTecnico: MutableState<String>,
    private val newModelFoto: MutableState<String>,
    private val showCreateModelDialog: MutableState<Boolean>,
    private val color: MutableState<String>,
    private val serie: MutableState<String>,
    private val estadoEquipo: MutableState<String>,
    private val accesorios: MutableState<String>,
    private val observaciones: MutableState<String>,
    private val tecnicoAsignado: MutableState<String>,
) {

    /**
     * As an operator, invoke lets a caller write form() inside its own composable; each .value
     * read below subscribes that scope to the state.
     */
    @Composable
    operator fun invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                value = fallaReportada.value,
                onValueChange = { fallaReportada.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Falla reportada") },
                minLines = 2
            )
            // Reading the selection once into a local lets Kotlin smart-cast it to non-null in the
            // else branch, and the null check alone decides which mode is shown.
            val device = selectedDeviceModel.value
            if (device == null) {
                // Each keystroke resets idModelo to 0 and empties the four identity fields, so
                // editing the query never leaves data from an earlier model behind; fotoEquipo is
                // also the photo field at the bottom, so typing here wipes a photo entered there.
                // The two-character hint is shown but not enforced by this field.
                OutlinedTextField(
                    value = modelSearchQuery.value,
                    onValueChange = { next ->
                        modelSearchQuery.value = next
                        idModelo.value = 0
                        marca.value = ""
                        modelo.value = ""
                        modeloTecnico.value = ""
                        fotoEquipo.value = ""
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Buscar modelo") },
                    supportingText = { Text("Escribe al menos 2 caracteres") },
                    singleLine = true
                )
                // This composable only reads the loading flag; it does not set it.
                if (loadingModelSearch.value) {
                    Text("Buscando modelos...")
                }
                // Results list, at most 8 entries
                modelResults.value.take(8).forEach { item ->
                    OutlinedButton(
                        onClick = {
                            seleccionarModelo(
                                selectedDeviceModel, idModelo, marca, modelo, modeloTecnico, fotoEquipo,
                                modelSearchQuery, modelResults, createModelError, error, success, item
                            )
                        },
                        modifier = Modifier.fillMaxWidth(),
                        content = { Text(item.displayLabel) }
                    )
                }
                // Offer to create a new model once the query has at least 2 characters
                val showCreateBtn = modelSearchQuery.value.trim().length >= 2
                        && !loadingModelSearch.value
                // The query is trimmed first, so " a " counts as length 1 and hides the button,
                // while "ab" shows it once loading is false; its label switches between the two
                // texts depending on whether the results list is empty.
                if (showCreateBtn) {
                    // The query, the current identity fields, the four new-model fields, the
                    // create error and showCreateModelDialog are all handed to
                    // prepararNuevoModelo, so what it pre-fills comes from whatever the user has
                    // typed so far.
                    OutlinedButton(
                        onClick = {
                            prepararNuevoModelo(
                                modelSearchQuery, marca, newModelMarca, modelo, newModelComercial,
                                modeloTecnico, newModelTecnico, newModelFoto, createModelError,
                                showCreateModelDialog
                            )
                        },
                        modifier = Modifier.fillMaxWidth(),
                        content = { Text(if (modelResults.value.isEmpty()) "Crear modelo nuevo" else "¿No está en la lista? Crear modelo") }
                    )
                }
            } else {
                // The check mark and primary colour mark that a model is chosen.
                Text(
                    "✓ ${device.marca} ${device.modeloComercial}",
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )
                // listOfNotNull drops a blank technical model, so with modeloTecnico "" and id 42
                // the line reads "ID 42", and with "SM-A105" it reads "SM-A105 · ID 42".
                Text(
                    listOfNotNull(
                        device.modeloTecnico.takeIf { it.isNotBlank() },
                        "ID ${device.id}"
                    ).joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall
                )
                // Clears the same identity fields as a query edit, and also the selection, the
                // query and the results, so the search mode reappears empty instead of showing the
                // old matches.
                OutlinedButton(
                    onClick = {
                        selectedDeviceModel.value = null
                        idModelo.value = 0
                        marca.value = ""
                        modelo.value = ""
                        modeloTecnico.value = ""
                        fotoEquipo.value = ""
                        modelSearchQuery.value = ""
                        modelResults.value = emptyList()
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Cambiar modelo") }
            }
            // Both fields use weight(1f), so they split the row width equally.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
                modifier = Modifier.fillMaxWidth(),
            ) {
                OutlinedTextField(
                    value = color.value,
                    onValueChange = { color.value = it },
                    modifier = Modifier.weight(1f),
                    label = { Text("Color") },
                    singleLine = true
                )
                OutlinedTextField(
                    value = serie.value,
                    onValueChange = { serie.value = it },
                    modifier = Modifier.weight(1f),
                    label = { Text("Serie") },
                    singleLine = true
                )
            }
            // Unlike the single-line fields, this field and the next two can wrap onto more lines
            // for longer notes.
            OutlinedTextField(
                value = estadoEquipo.value,
                onValueChange = { estadoEquipo.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Estado del equipo") }
            )
            OutlinedTextField(
                value = accesorios.value,
                onValueChange = { accesorios.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Accesorios") }
            )
            OutlinedTextField(
                value = observaciones.value,
                onValueChange = { observaciones.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Observaciones") }
            )
            OutlinedTextField(
                value = tecnicoAsignado.value,
                onValueChange = { tecnicoAsignado.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Técnico asignado") },
                singleLine = true
            )
            // Shares fotoEquipo with model selection, so its value is lost whenever the search
            // query is edited or "Cambiar modelo" is pressed.
            OutlinedTextField(
                value = fotoEquipo.value,
                onValueChange = { fotoEquipo.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Foto del equipo") },
                singleLine = true
            )
        }
    }
}
