/*
 * Submits the current cart as a sale, then either resets the checkout state for the next customer
 * or shows the failure message. It reads and writes state holders shared with the screen.
 * processingSale is raised before the request and lowered after either result, so the screen can
 * show that a request is in flight.
 */
package com.quameto.feature.pos

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.quameto.core.network.FenixCallResult
import com.quameto.core.network.FenixRepository
import com.quameto.feature.shared.ClientLookupSelection
import java.util.UUID
import kotlinx.coroutines.CoroutineScope

internal class CompleteSaleAction(
  private val client: ClientLookupSelection,
  private val cart: SnapshotStateList<CartLine>,
  private val received: Double?,
  private val repository: FenixRepository,
  private val processingSale: MutableState<Boolean>,
  private val error: MutableState<String?>,
  private val selectedPayment: MutableState<PaymentOption>,
  private val reference: MutableState<String>,
  private val saleRequestId: MutableState<String>,
  private val products: MutableState<List<PosProduct>>,
  private val query: MutableState<String>,
  private val cashReceived: MutableState<String>,
  private val selectedClient: MutableState<ClientLookupSelection>,
  private val saleCompleted: MutableState<Boolean>,
  private val showCheckout: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(coroutineScope: CoroutineScope) {
    processingSale.value = true
    error.value = null
    // Payment, reference and request ID are read at call time, while received is the value fixed
    // when this action was built.
    val payload = buildSalePayload(
      client = client,
      cart = cart,
      payment = selectedPayment.value,
      reference = reference.value,
      requestId = saleRequestId.value,
      receivedAmount = received
    )
    when (val result = repository.postJson("/venta/procesar_venta", payload)) {
      is FenixCallResult.Success -> {
        cart.clear()
        products.value = emptyList()
        query.value = ""
        reference.value = ""
        cashReceived.value = ""
        // Returns to the first payment option and the defaultFinalConsumer() client, as for a
        // fresh sale.
        selectedPayment.value = paymentOptions.first()
        selectedClient.value = defaultFinalConsumer()
        // The request ID changes only after a success. A retry after a failure sends the same ID
        // again, and the next sale gets a fresh one.
        saleRequestId.value = UUID.randomUUID().toString()
        saleCompleted.value = true
        showCheckout.value = false
      }
      is FenixCallResult.Failure -> error.value = result.message
    }
    processingSale.value = false
  }
}
