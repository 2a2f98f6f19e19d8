/*
 * Renders the payment section of a purchase form as a Compose card, reading and writing
 * MutableState values that the caller owns and passes in. Non-admin users see only a fixed cash
 * label, while admins pick a payment method from chips, then an account, and may type a payment
 * reference. Changing the method clears the chosen account, the open account list, the reference
 * and the error, so nothing from the previous method carries over. selectedAccount and
 * paymentNeedsReference arrive as plain values, so this card only shows what the caller resolved
 * from the state it writes.
 */
package com.quameto.feature.inventario.compras

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.TextButton
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AssistChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.quameto.core.designsystem.ErrorText
import com.quameto.core.designsystem.FenixCard

/**
 * Holds the inputs and shared state for the payment section; the card itself keeps no state of its
 * own.
 */
internal class PaymentCard(
    val isAdmin: Boolean,
    val selectedAccount: PurchaseAccount?,
    val paymentNeedsReference: Boolean,
    val formaPago: MutableState<String>,
    val selectedAccountId: MutableState<Long?>,
    val showAccounts: MutableState<Boolean>,
    val referenciaPago: MutableState<String>,
    val registerError: MutableState<String?>,
    val accountsLoading: MutableState<Boolean>,
    val accounts: MutableState<List<PurchaseAccount>>,
) {
    /**
     * As an operator, invoke lets a lazy list item draw the card with a plain call on the
     * instance.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        FenixCard(
            title = "Forma de pago",
            subtitle = if (isAdmin) "La cuenta se propone automáticamente según la sucursal." else "El servidor aplica el pago permitido para tu usuario.",
        ) {
            if (!isAdmin) {
                Text(
                    "EFECTIVO · CAJA CHICA",
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                )
            } else {
                Row(
                    modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The chip that matches formaPago gets a check-mark prefix; for example, with
                    // formaPago set to "DEUNA" that chip reads "✓ DEUNA" and the other five show
                    // their bare names.
                    listOf("EFECTIVO", "TRANSFERENCIA", "DEUNA", "TARJETA", "CHEQUE", "CREDITO").forEach { method ->
                        AssistChip(
                            onClick = {
                                formaPago.value = method
                                selectedAccountId.value = null
                                showAccounts.value = false
                                referenciaPago.value = ""
                                registerError.value = null
                            },
                            label = { Text((if (formaPago.value == method) "✓ " else "") + method) },
                        )
                    }
                }
                // With CREDITO the account picker is replaced by a payables heading, so a credit
                // purchase never shows an account choice here.
                if (formaPago.value == "CREDITO") {
                    Text("Proveedores / Cuenta por pagar", fontWeight = FontWeight.Bold)
                } else if (accountsLoading.value) {
                    Text("Cargando cuentas…")
                } else {
                    // The summary row appears only when the caller has resolved an account, and
                    // "Cambiar cuenta" toggles the list below it open or closed.
                    selectedAccount?.let { account ->
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = MaterialTheme.shapes.medium,
                            tonalElevation = 1.dp,
                            content = {
                                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                                    Text("✓ " + account.label, modifier = Modifier.weight(1f))
                                    TextButton(onClick = { showAccounts.value = !showAccounts.value }) { Text("Cambiar cuenta") }
                                }
                            },
                        )
                    }
                    // The account list stays open until an account is chosen
                    if (showAccounts.value || selectedAccount == null) {
                        // A click stores the account id and hides the list, but the list reappears
                        // on the next render if the caller has not yet turned that id into a
                        // non-null selectedAccount; an empty accounts list draws nothing here.
                        accounts.value.forEach { account ->
                            OutlinedButton(
                                onClick = {
                                    selectedAccountId.value = account.id
                                    showAccounts.value = false
                                },
                                modifier = Modifier.fillMaxWidth(),
                                content = { Text(account.label) },
                            )
                        }
                    }
                }
                // Whether a reference is asked for comes from the caller, not from formaPago; any
                // typed value is cleared on each method change.
                if (paymentNeedsReference) {
                    OutlinedTextField(
                        value = referenciaPago.value,
                        onValueChange = { referenciaPago.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Referencia de pago") },
                        singleLine = true,
                    )
                }
            }
            // The error is drawn outside the admin branch, so both user types see it.
            ErrorText(registerError.value)
        }
    }
}
