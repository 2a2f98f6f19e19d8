/*
 * Edits the base sheet size through two decimal text fields and a reset button, all writing into
 * MutableState strings that the caller owns. Only references to those states are held, so each
 * edit goes into shared state and any composable reading the same states sees it on the next
 * recomposition. Values stay as raw text here, and no parsing or checking happens before they are
 * stored.
 */
package com.quameto.feature.cutter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

internal class SheetSizeInputs(
    private val sheetWidth: MutableState<String>,
    private val sheetHeight: MutableState<String>,
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weighting the heading pushes the reset button to the end of the row. The button
            // writes "120.00" and "183.00", the same 120 × 183 mm the preview falls back to when a
            // size is missing.
            Text(
                text = "L\u00c1MINA BASE",
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f)
            )
            // Restores the default sheet size
            TextButton(
                onClick = {
                    sheetWidth.value = "120.00"
                    sheetHeight.value = "183.00"
                }
            ) {
                Text("MOSTRAR L\u00c1MINA BASE")
            }
        }

        // Both fields carry weight 1f, so they split the width left after the 10 dp gap equally.
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            run {
                // Every keystroke is stored unfiltered. The decimal keyboard type only picks the
                // soft keyboard layout, so an empty field or pasted text still reaches the state.
                OutlinedTextField(
                    value = sheetWidth.value,
                    onValueChange = { sheetWidth.value = it },
                    label = { Text("Ancho l\u00e1mina (mm)") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Decimal
                    ),
                    modifier = Modifier.weight(1f)
                )
            }
            run {
                // Mirrors the width field, bound to the height state instead.
                OutlinedTextField(
                    value = sheetHeight.value,
                    onValueChange = { sheetHeight.value = it },
                    label = { Text("Alto l\u00e1mina (mm)") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Decimal
                    ),
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}
