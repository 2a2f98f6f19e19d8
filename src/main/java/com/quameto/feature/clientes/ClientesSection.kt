/*
 * Names the four sections that ClientesSectionTabs selects and ClientesSectionContent renders.
 */
package com.quameto.feature.clientes

internal enum class ClientesSection {
    FICHA,
    RANKING,
    HISTORIAL,
    ACCIONES,
}
