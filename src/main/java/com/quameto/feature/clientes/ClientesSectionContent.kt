/*
 * Renders one card, chosen by the active section. The selected client goes to every card except
 * RANKING's, which takes no arguments.
 */
package com.quameto.feature.clientes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.quameto.feature.shared.ClientLookupSelection

internal class ClientesSectionContent(
    private val onOpenWeb: (String) -> Unit,
    private val activeSection: MutableState<ClientesSection>,
    private val selectedClient: MutableState<ClientLookupSelection?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) { when (activeSection.value) {
        // FICHA and ACCIONES both pass the same path to onOpenWeb.
        ClientesSection.FICHA -> ClienteFichaCard(selectedClient.value) { onOpenWeb("/postpv/") }
        ClientesSection.RANKING -> RankingClientesCard()
        ClientesSection.HISTORIAL -> HistorialClienteCard(selectedClient.value)
        ClientesSection.ACCIONES -> AccionesClienteCard(selectedClient.value) { onOpenWeb("/postpv/") }
    } }
}
