/*
 * Shows the shared post-order error, then a fixed message whenever the order has a null or blank
 * pdfUrl, the same condition that disables the card's PDF buttons.
 */
package com.quameto.feature.taller

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.quameto.core.designsystem.ErrorText

internal class CreatedOrderPdfErrors(
    private val order: TallerCreatedOrder,
    private val postOrderError: MutableState<String?>
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        ErrorText(postOrderError.value)
        if (order.pdfUrl.isNullOrBlank()) {
            ErrorText("La orden fue creada, pero el servidor no devolvió una ruta de PDF.")
        }
    }
}
