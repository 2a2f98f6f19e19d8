/*
 * Renders a card of four full-width buttons that act on a created order's PDF: print, share by
 * WhatsApp, share by email and view. Each button hands the same state holders to runPdfAction
 * along with a callback that receives a file and the current order, so the four actions differ
 * only in that callback. Every button is enabled by the same test on loadingOrderPdf and the
 * order's pdfUrl.
 */
package com.quameto.feature.taller

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quameto.core.designsystem.FenixCard
import com.quameto.core.network.FenixRepository
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * The MutableState holders belong to the caller and are passed through to runPdfAction. order is a
 * fixed value used only for labels and the enabled test, while the createdOrder state is what the
 * action is handed.
 */
internal class CreatedOrderPdfCard(
    private val order: TallerCreatedOrder,
    private val scope: CoroutineScope,
    private val context: Context,
    private val repository: FenixRepository,
    private val loadingOrderPdf: MutableState<Boolean>,
    private val createdOrder: MutableState<TallerCreatedOrder?>,
    private val postOrderError: MutableState<String?>,
    private val createdOrderPdf: MutableState<File?>
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        FenixCard(
            title = "Documento de la orden",
            subtitle = "Imprima o comparta el PDF desde el teléfono."
        ) {
            // Reading loadingOrderPdf.value inside composition makes the card recompose when it
            // changes. Because all four buttons share one enabled expression, they turn on and off
            // together.
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // PDF actions need a PDF URL and no download already running.
                Button(
                    onClick = remember(scope, context, repository) {
                        {
                            // The click lambda is remembered with scope, context and repository as
                            // its only keys. It passes the state holders themselves rather than
                            // their values, so runPdfAction works with whatever they hold at click
                            // time. The print title falls back to idOrden when numeroOrden is
                            // blank; for example, an empty numeroOrden with idOrden 42 gives
                            // "Orden 42".
                            runPdfAction(scope, createdOrder, context, repository, loadingOrderPdf, postOrderError, createdOrderPdf) { file, currentOrder ->
                                printOrderPdf(
                                    context,
                                    file,
                                    "Orden ${currentOrder.numeroOrden.ifBlank { currentOrder.idOrden.toString() }}"
                                )
                            }
                        }
                    },
                    enabled = !loadingOrderPdf.value && !order.pdfUrl.isNullOrBlank(),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Imprimir termica")
                }
                Button(
                    onClick = remember(scope, context, repository) {
                        {
                            // The WhatsApp callback needs both the file and the current order,
                            // unlike the view action below.
                            runPdfAction(scope, createdOrder, context, repository, loadingOrderPdf, postOrderError, createdOrderPdf) { file, currentOrder ->
                                shareOrderWhatsApp(context, file, currentOrder)
                            }
                        }
                    },
                    enabled = !loadingOrderPdf.value && !order.pdfUrl.isNullOrBlank(),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("WhatsApp")
                }
                // The label appends the client's address only when clienteCorreo is non-blank, and
                // otherwise reads just "Correo".
                OutlinedButton(
                    onClick = remember(scope, context, repository) {
                        {
                            runPdfAction(scope, createdOrder, context, repository, loadingOrderPdf, postOrderError, createdOrderPdf) { file, currentOrder ->
                                shareOrderEmail(context, file, currentOrder)
                            }
                        }
                    },
                    enabled = !loadingOrderPdf.value && !order.pdfUrl.isNullOrBlank(),
                    modifier = Modifier.fillMaxWidth(),
                    content = { Text(if (order.clienteCorreo.isBlank()) "Correo" else "Correo: ${order.clienteCorreo}") }
                )
                OutlinedButton(
                    onClick = remember(scope, context, repository) {
                        {
                            // Viewing ignores the order argument and only opens the file.
                            runPdfAction(scope, createdOrder, context, repository, loadingOrderPdf, postOrderError, createdOrderPdf) { file, _ ->
                                viewOrderPdf(context, file)
                            }
                        }
                    },
                    enabled = !loadingOrderPdf.value && !order.pdfUrl.isNullOrBlank(),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Ver PDF")
                }
            }
        }
    }
}
