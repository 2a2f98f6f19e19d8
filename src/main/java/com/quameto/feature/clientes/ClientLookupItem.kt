/*
 * Renders the client lookup card as a lazy-list item. When a client is picked, it stores that
 * selection and sets the active section to FICHA. Both writes go to MutableState holders passed
 * in, so any composable reading them recomposes with the new values.
 */
package com.quameto.feature.clientes

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.quameto.core.network.FenixRepository
import com.quameto.feature.shared.ClientLookupCard
import com.quameto.feature.shared.ClientLookupSelection

internal class ClientLookupItem(
    private val repository: FenixRepository,
    private val selectedClient: MutableState<ClientLookupSelection?>,
    private val activeSection: MutableState<ClientesSection>,
) {
    /**
     * The card gets selectedClient's current value on each recomposition, so changes made
     * elsewhere to that state show up here.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) { ClientLookupCard(repository, selectedClient.value, { client: ClientLookupSelection -> selectedClient.value = client; 
                activeSection.value = ClientesSection.FICHA }, Modifier.fillMaxWidth(), "Buscar o crear cliente", "Cliente compartido con POS y Taller. La información se reutiliza en ventas, servicio técnico y cartera.", false) }
}
