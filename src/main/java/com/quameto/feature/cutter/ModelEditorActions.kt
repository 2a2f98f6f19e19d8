/*
 * Draws the save and delete buttons at the end of the model editor list. On click, save builds a
 * CutterModelData from the editor's text states, carrying identity and source over from original
 * when an existing model is being edited. It then either reports a problem through onMessage or
 * hands the model to onSave. The delete button never calls onDelete; it only sets confirmDelete,
 * and the caller acts on that. busy disables both buttons and changes the save label.
 */
package com.quameto.feature.cutter

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ModelEditorActions(
    private val brand: MutableState<String>,
    private val name: MutableState<String>,
    private val technical: MutableState<String>,
    private val width: MutableState<String>,
    private val height: MutableState<String>,
    private val radius: MutableState<String>,
    private val original: CutterModelData?,
    private val geometryConfirmed: MutableState<Boolean>,
    private val cutouts: MutableState<List<CutterCutoutData>>,
    private val onMessage: (String, String) -> Unit,
    private val onSave: (CutterModelData) -> Unit,
    private val busy: Boolean,
    private val centralMode: Boolean,
    private val onDelete: (() -> Unit)?,
    private val originalCentral: Boolean,
    private val originalReady: Boolean,
    private val confirmDelete: MutableState<Boolean>
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Button(
            onClick = {
                // Lee los campos y valida; si las medidas no se pueden leer se avisa con onMessage.
                val model = try {
                    // Text fields are trimmed, and a blank technical text becomes null. For a new
                    // model (original null) both ids are null and the source is LOCAL. The
                    // positional true is passed on every save.
                    CutterModelData(
                        brand.value.trim(),
                        name.value.trim(),
                        parseMm(width.value),
                        parseMm(height.value),
                        parseMm(radius.value),
                        technical.value.trim().takeIf { it.isNotBlank() },
                        original?.remoteId,
                        original?.deviceModelId,
                        original?.source ?: CutterModelSource.LOCAL,
                        true,
                        geometryUpdated = geometryConfirmed.value,
                        cutouts = cutouts.value
                    )
                } catch (e: Exception) {
                    // Any exception thrown while building the model ends the click here, so
                    // nothing is validated or saved.
                    onMessage("Revisar modelo", "Verifica las medidas. Puedes escribir 74.95 o 74,95.")
                    null
                }
                if (model != null) {
                    // Validation runs only on a model that was built. A non-null result becomes
                    // the message body and blocks onSave.
                    val error = validateModel(model)
                    if (error != null) {
                        onMessage("Revisar modelo", error)
                    } else {
                        onSave(model)
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy && centralMode,
            colors = ButtonDefaults.buttonColors(containerColor = CutterBlue),
            content = {
                Text(
                    when {
                        // The first matching case sets the label: busy, then a new model, then a
                        // model that is both central and ready. For example, a central model that
                        // is not ready reads "Guardar medidas".
                        busy -> "Guardando…"
                        original == null -> "Guardar modelo"
                        originalCentral && originalReady -> "Actualizar medidas"
                        else -> "Guardar medidas"
                    }
                )
            }
        )
        // El botón de borrar solo pide confirmación.
        if (onDelete != null) {
            Spacer(Modifier.height(8.dp))
            // This label checks original?.isCentral, not the originalCentral flag used for the
            // save label. Unlike save, this button stays enabled outside centralMode.
            OutlinedButton(
                onClick = { confirmDelete.value = true },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                colors = ButtonDefaults.outlinedButtonColors(contentColor = CutterRed),
                content = { Text(if (original?.isCentral == true) "Desactivar medidas" else "Eliminar modelo") }
            )
        }

        // The 120 dp gap leaves empty space below the last button.
        Spacer(Modifier.height(120.dp))
    }
}
