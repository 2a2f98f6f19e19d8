/*
 * Shows a "Quitar" button only while the draft has a third party selected, and passes the cleared
 * draft to the caller.
 */
package com.quameto.feature.contabilidad

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

internal class ClearThirdPartyButton(
    private val draft: CajaDraft,
    private val onDraftChange: (CajaDraft) -> Unit
) {
    @Composable
    operator fun invoke() {
        if (draft.thirdParty != null) {
            // Resetting the search text along with the selection leaves no old query behind once
            // the third party is removed.
            TextButton(
                onClick = {
                    onDraftChange(draft.copy(thirdPartyQuery = "", thirdParty = null))
                },
                content = { Text("Quitar") }
            )
        }
    }
}
