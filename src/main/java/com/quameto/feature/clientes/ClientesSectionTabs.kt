/*
 * Shows the section selector for the current value and writes the chosen section back into
 * activeSection, so any composable reading that state recomposes.
 */
package com.quameto.feature.clientes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ClientesSectionTabs(
    private val activeSection: MutableState<ClientesSection>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) { ClientesSectionSelector(activeSection.value) { section: ClientesSection -> activeSection.value = section } }
}
