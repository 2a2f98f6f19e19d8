/*
 * Renders the clients screen as a scrolling column with four items: a heading, a client lookup,
 * section tabs and the content of the chosen section. Two state holders are remembered at the top
 * and passed down: the selected client, null until one is chosen, and the active section, which
 * starts at FICHA. Whatever the lookup or tabs write into these holders is read by the content
 * item on the next recomposition. Most cards below take the nullable client and show a prompt when
 * it is null, or its data or actions otherwise. Their outbound buttons call a no-argument
 * onOpenWeb callback.
 */
package com.quameto.feature.clientes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.quameto.core.designsystem.FenixCard
import com.quameto.core.network.FenixRepository
import com.quameto.feature.shared.ClientLookupSelection

@Composable
fun ClientesScreen(
    repository: FenixRepository,
    onOpenWeb: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // remember keeps this across recompositions but not across configuration changes, so a
    // rotation clears the selection; null is the "nothing chosen" state that every card below
    // branches on.
    val selectedClient: MutableState<ClientLookupSelection?> = remember { mutableStateOf(null) }
    // Starting on FICHA means the client file is the first section shown, even before any client
    // exists.
    val activeSection: MutableState<ClientesSection> = remember { mutableStateOf(ClientesSection.FICHA) }

    // Each of the four parts is a single item, so the 12dp spacing falls between parts, not inside
    // them.
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Text("Clientes", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        }

        // The MutableState holders themselves are passed rather than their values, so the callee
        // can both read and replace them; the call's result is then invoked with this
        // LazyItemScope as its receiver.
        item { ClientLookupItem(repository, selectedClient, activeSection)(this) }

        // Gets only the section holder, so the tabs cannot change which client is selected.
        item { ClientesSectionTabs(activeSection)(this) }

        // Reads both holders; because they are the same instances the lookup and tabs received,
        // their writes show up here.
        item { ClientesSectionContent(onOpenWeb, activeSection, selectedClient)(this) }
    }
}

/**
 * Stateless: it only reports clicks, so the highlight moves only if the caller writes the new
 * section back and passes it in again as activeSection.
 */
@Composable
internal fun ClientesSectionSelector(
    activeSection: ClientesSection,
    onSectionSelected: (ClientesSection) -> Unit,
) {
    FenixCard(
        title = "Panel de cliente",
        subtitle = "Seleccione qué información desea consultar.",
    ) {
        // weight(1f) on both buttons splits each row's width evenly, giving a two-by-two grid
        // whose order follows the enum values FICHA, RANKING, HISTORIAL and ACCIONES.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
            SectionButton("Ficha", activeSection == ClientesSection.FICHA, Modifier.weight(1f)) { onSectionSelected(ClientesSection.FICHA) }
            SectionButton("Ranking", activeSection == ClientesSection.RANKING, Modifier.weight(1f)) { onSectionSelected(ClientesSection.RANKING) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
            SectionButton("Historial", activeSection == ClientesSection.HISTORIAL, Modifier.weight(1f)) { onSectionSelected(ClientesSection.HISTORIAL) }
            SectionButton("Acciones", activeSection == ClientesSection.ACCIONES, Modifier.weight(1f)) { onSectionSelected(ClientesSection.ACCIONES) }
        }
    }
}

/**
 * Only the styling depends on selected: the filled Button marks the active section, and both
 * branches share the same onClick and modifier. onClick comes last so callers can pass it as a
 * trailing lambda.
 */
@Composable
private fun SectionButton(
    text: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    if (selected) {
        Button(onClick = onClick, modifier = modifier) { Text(text) }
    } else {
        OutlinedButton(onClick = onClick, modifier = modifier) { Text(text) }
    }
}

/**
 * With a client, the subtitle joins documentLabel and displayName with a middle dot, so
 * documentLabel "A" and displayName "B" give "A · B".
 */
@Composable
internal fun ClienteFichaCard(
    client: ClientLookupSelection?,
    onOpenWeb: () -> Unit,
) {
    FenixCard(
        title = "Ficha del cliente",
        subtitle = client?.let { "${it.documentLabel} · ${it.displayName}" } ?: "Sin cliente seleccionado.",
    ) {
        if (client == null) {
            Text("Busque o cree un cliente para ver sus datos.")
            Text("Después de seleccionar un cliente, aquí aparecerán sus datos fiscales, contacto y resumen comercial.")
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                Text(client.displayName, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Text("Identificación canónica: ${client.id}")
                Text("Documento: ${client.documentLabel}")
                // isNotBlank treats empty and whitespace-only values alike, so a phone of "  "
                // prints "Teléfono: No registrado".
                if (client.telefono.isNotBlank()) Text("Teléfono: ${client.telefono}") else Text("Teléfono: No registrado")
                if (client.correo.isNotBlank()) Text("Correo: ${client.correo}") else Text("Correo: No registrado")
                // Same blank rule as the two lines above, but the fallback uses the feminine "No
                // registrada" to agree with "Dirección".
                if (client.direccion.isNotBlank()) Text("Dirección: ${client.direccion}") else Text("Dirección: No registrada")
                HorizontalDivider()
                // These three fiscal fields are interpolated as they are, with no blank fallback,
                // so an empty value leaves only the label visible.
                Text("Tipo identificación SRI: ${client.tipoIdentificacion}")
                Text("Tipo contribuyente: ${client.tipoContribuyente}")
                Text("Obligado contabilidad: ${client.obligadoContabilidad}")
                HorizontalDivider()
                ClienteMetricasPendientes()
                HorizontalDivider()
                // This onOpenWeb takes no arguments, unlike the screen's (String) -> Unit, so
                // whoever calls this card must wrap the target string into a lambda.
                Button(onClick = onOpenWeb, modifier = Modifier.fillMaxWidth()) { Text("Ver ficha completa en web") }
            }
        }
    }
}

@Composable
private fun ClienteMetricasPendientes() {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
        Text("Resumen comercial", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Text("Total comprado: Pendiente de backend")
        Text("Número de compras: Pendiente de backend")
        Text("Ticket promedio: Pendiente de backend")
        Text("Primera compra: Pendiente de backend")
        Text("Última compra: Pendiente de backend")
        Text("Días desde última compra: Pendiente de backend")
        Text("Saldo pendiente / crédito: Pendiente de backend")
    }
}

@Composable
internal fun AccionesClienteCard(
    client: ClientLookupSelection?,
    onOpenWeb: () -> Unit,
) {
    // The subtitle falls back to a prompt when client is null, matching the null branch in the
    // body.
    FenixCard(
        title = "Acciones sobre el cliente",
        subtitle = client?.let { "Cliente seleccionado: ${it.displayName}" } ?: "Seleccione un cliente para habilitar acciones.",
    ) {
        if (client == null) {
            Text("No hay cliente seleccionado.")
            Text("Primero busque o cree un cliente.")
        } else {
            Text("Acciones permitidas", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Text("• Editar datos del cliente")
            Text("• Cambiar estado: activo, inactivo o bloqueado")
            Text("• Consultar historial de compras")
            Text("• Consultar ranking de compras")
            Text("• Abrir panel web relacionado")
            HorizontalDivider()
            Text("Acción bloqueada", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Text("• Eliminar cliente: NO permitido")
            // Explains to the user why deletion is listed as not allowed, tying it to the sales,
            // invoice and audit records that depend on the client.
            Text("La eliminación física queda bloqueada para proteger ventas, facturas, órdenes de taller, cartera y auditoría.")
            HorizontalDivider()
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
                OutlinedButton(onClick = {}, modifier = Modifier.weight(1f), enabled = false) { Text("Editar (web)") }
                OutlinedButton(onClick = {}, modifier = Modifier.weight(1f), enabled = false) { Text("Eliminar") }
            }
            // The only enabled control in this card; like the ficha button, it calls the caller's
            // no-argument onOpenWeb.
            Button(onClick = onOpenWeb, modifier = Modifier.fillMaxWidth()) { Text("Abrir acciones en web") }
        }
    }
}

@Composable
internal fun RankingClientesCard() {
    FenixCard(title = "Ranking de compras por cliente", subtitle = "Preparado para conectar con backend analítico.") {
        Text("Ranking global")
        Text("Ranking por sucursal")
        Text("Filtros: hoy, semana, mes, año y rango personalizado")
        Text("Cliente posición #1")
        Text("Total comprado")
    }
}

/**
 * Follows the same null and non-null split as the ficha and acciones cards, with the subtitle
 * built from displayName only.
 */
@Composable
internal fun HistorialClienteCard(client: ClientLookupSelection?) {
    FenixCard(
        title = "Historial de compras",
        subtitle = client?.let { "Cliente seleccionado: ${it.displayName}" } ?: "Seleccione un cliente.",
    ) {
        if (client == null) {
            Text("Seleccione un cliente para consultar su historial.")
            // Shown only while no client is selected, and states that purchase history must come
            // from the backend rather than being computed on the device.
            Text("El historial debe venir del backend para evitar cálculos incorrectos en Android.")
        } else {
            Text("Datos que debe mostrar el historial", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Text("• Fecha de compra")
            Text("• Número de venta")
            Text("• Sucursal")
            Text("• Vendedor")
            Text("• Total")
            Text("• Forma de pago")
            Text("• Estado de venta")
            Text("• Comprobante")
            Text("• Productos comprados")
            Text("• Cantidad por producto")
            Text("• Precio unitario")
            Text("• Subtotal / IVA / Total")
            HorizontalDivider()
            Button(onClick = {}, modifier = Modifier.fillMaxWidth(), enabled = false) { Text("Cargar historial reciente") }
            Text("Pendiente: crear endpoint backend /api/android/clientes/${client.id}/compras")
        }
    }
}
