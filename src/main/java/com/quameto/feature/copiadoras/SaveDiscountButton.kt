/*
 * Renders the save button of a copier's discount dialog. A click parses the draft text and checks
 * it against zero and the gross produced value. A valid value is stored, together with the trimmed
 * observation, under the copier's config id, and the dialog is closed by clearing
 * discountDialogCopierId. An invalid value only sets discountError and leaves the dialog open.
 */
package com.quameto.feature.copiadoras

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class SaveDiscountButton(
    private val gross: Double,
    private val editingState: CopierLiveState,
    private val discountDraft: MutableState<String>,
    private val discountError: MutableState<String?>,
    private val discounts: MutableState<Map<Int, Double>>,
    private val observations: MutableState<Map<Int, String>>,
    private val observationDraft: MutableState<String>,
    private val discountDialogCopierId: MutableState<Int?>,
) {

    @Composable
    operator fun invoke() {

        TextButton(
            onClick = remember(gross, editingState) {
                {
                    // A comma counts as the decimal separator, so "12,5" becomes 12.5; empty or
                    // unparsable text becomes 0.0, which passes validation.
                    val discount = discountDraft.value
                        .replace(',', '.')
                        .toDoubleOrNull() ?: 0.0

                    when {
                        discount < 0.0 -> {
                            discountError.value = "El descuento no puede ser negativo."
                        }

                        // Small tolerance so a discount equal to the produced value is accepted
                        discount > gross + 0.001 -> {
                            discountError.value = "El descuento no puede ser mayor al valor producido."
                        }

                        else -> {
                            val copierId = editingState.config.id

                            // A new map is assigned rather than mutated in place, so the state
                            // sees a new value; saving again for the same copier id overwrites its
                            // entry.
                            val newDiscounts = discounts.value.toMutableMap()
                            newDiscounts[copierId] = discount
                            discounts.value = newDiscounts

                            val newObservations = observations.value.toMutableMap()
                            newObservations[copierId] = observationDraft.value.trim()
                            observations.value = newObservations

                            discountDialogCopierId.value = null
                            discountError.value = null
                        }
                    }
                }
            },
            content = { Text("Guardar") }
        )
    }
}
