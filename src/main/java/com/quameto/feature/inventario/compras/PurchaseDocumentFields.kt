/*
 * Renders the branch, document-type, number, date and optional SRI and detail inputs of a purchase
 * document form. It reads and writes all its values through MutableState handles passed in by the
 * caller, which owns the form state and sees every edit at once. The branch change itself is
 * reported back through a callback, and choosing another branch also clears the chosen account and
 * closes the accounts list. Admin status decides whether the branch chips and the date field
 * appear. The SRI authorization field depends on both the advanced toggle and the chosen document
 * type.
 */
package com.quameto.feature.inventario.compras

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AssistChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The class holds no state of its own, so building a new instance on each recomposition keeps the
 * form values, which live in the caller's MutableState objects.
 */
internal class PurchaseDocumentFields(
    private val isAdmin: Boolean,
    private val branches: List<PurchaseBranch>,
    private val selectedBranch: PurchaseBranch?,
    private val selectedBranchId: Long?,
    private val onBranchSelected: (Long) -> Unit,
    private val selectedAccountId: MutableState<Long?>,
    private val showAccounts: MutableState<Boolean>,
    private val tipoComprobante: MutableState<String>,
    private val numeroDocumento: MutableState<String>,
    private val fechaFactura: MutableState<String>,
    private val showAdvancedDocument: MutableState<Boolean>,
    private val autorizacionSri: MutableState<String>,
    private val detalle: MutableState<String>
) {

    @Composable
    operator fun invoke() {
        // Only admins with at least one branch get a picker. Everyone else sees the selected
        // branch as plain text, or nothing if no branch is selected.
        if (isAdmin && branches.isNotEmpty()) {
            Text(
                text = "Sucursal",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelLarge
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                for (branch in branches) {
                    // The click handler is remembered per selected id, branch and callback, so it
                    // always compares against the current selection. Tapping the branch that is
                    // already selected changes nothing.
                    AssistChip(
                        onClick = remember(selectedBranchId, branch, onBranchSelected) {
                            {
                                // Switching to another branch resets the chosen account
                                if (selectedBranchId != branch.id) {
                                    selectedAccountId.value = null
                                    showAccounts.value = false
                                    onBranchSelected(branch.id)
                                }
                            }
                        },
                        label = { Text((if (selectedBranchId == branch.id) "✓ " else "") + branch.nombre) }
                    )
                }
            }
        } else if (selectedBranch != null) {
            Text(
                text = "✓ " + selectedBranch.nombre,
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The stored value is the code on the left, such as "NOTA_DE_COMPRA", while the
            // right-hand string is only the chip text. Code below compares against "FACTURA" to
            // pick labels and fields.
            for ((value, label) in listOf("FACTURA" to "Factura", "NOTA_DE_COMPRA" to "Nota de compra")) {
                AssistChip(
                    onClick = remember(value) { { tipoComprobante.value = value } },
                    label = { Text((if (tipoComprobante.value == value) "✓ " else "") + label) }
                )
            }
        }
        // Any text is accepted, with no format check. The placeholder only suggests the expected
        // layout.
        OutlinedTextField(
            value = numeroDocumento.value,
            onValueChange = remember<(String) -> Unit> { { numeroDocumento.value = it } },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Número de documento") },
            placeholder = { Text("001-001-000000123") },
            singleLine = true
        )
        // Only admins can edit the date, and it is kept as raw text with no parsing. Its label
        // says "factura" only while the type is FACTURA.
        if (isAdmin) {
            OutlinedTextField(
                value = fechaFactura.value,
                onValueChange = remember<(String) -> Unit> { { fechaFactura.value = it } },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(if (tipoComprobante.value == "FACTURA") "Fecha de la factura" else "Fecha del documento") },
                singleLine = true
            )
        }
        // The click lambda is remembered once with no keys. This still works because it reads the
        // state's current value at click time.
        TextButton(
            onClick = remember { { showAdvancedDocument.value = !showAdvancedDocument.value } },
            content = { Text(if (showAdvancedDocument.value) "Ocultar datos SRI" else "Datos SRI y detalle") }
        )
        if (showAdvancedDocument.value) {
            // Choosing NOTA_DE_COMPRA hides this field but does not clear autorizacionSri, so an
            // earlier entry stays in state.
            if (tipoComprobante.value == "FACTURA") {
                OutlinedTextField(
                    value = autorizacionSri.value,
                    onValueChange = remember<(String) -> Unit> { { autorizacionSri.value = it } },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Autorización SRI") },
                    singleLine = true
                )
            }
            // Unlike the other fields, this one is not single-line, so the detail can span several
            // lines.
            OutlinedTextField(
                value = detalle.value,
                onValueChange = remember<(String) -> Unit> { { detalle.value = it } },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Detalle") }
            )
        }
    }
}
