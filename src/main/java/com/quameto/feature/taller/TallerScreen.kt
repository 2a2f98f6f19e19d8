/*
 * Runs the workshop section as one screen that switches between a menu and several sub-screens,
 * driven by a single saveable route value. TallerScreen owns that route. It draws a header and a
 * row of route buttons above a weighted content box, then picks which composable fills the box.
 * The menu callbacks and the order form's back callback only reassign the route. The repository
 * and the web-opening callback pass through unchanged to the sub-screens, and the menu uses the
 * web callback with a fixed key.
 */
package com.quameto.feature.taller

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quameto.core.designsystem.StatusHeader
import com.quameto.core.network.FenixRepository

@Composable
fun TallerScreen(
    repository: FenixRepository,
    onOpenWeb: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The route starts at Menu and survives configuration changes and state restoration.
    // TallerRoute is an enum, and enums are Serializable, so rememberSaveable can store it without
    // a custom Saver.
    var route by rememberSaveable { mutableStateOf(TallerRoute.Menu) }

    // While an order is being created, outer padding drops from 16dp to 8dp and item spacing from
    // 12dp to 4dp, which gives the form more room.
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(if (route == TallerRoute.CrearOrden) 8.dp else 16.dp),
        verticalArrangement = Arrangement.spacedBy(if (route == TallerRoute.CrearOrden) 4.dp else 12.dp),
    ) {
        // On CrearOrden the header and the route row are not composed at all. Inside this
        // composable, the route can then change only through CrearOrdenScreen's onBackToMenu
        // callback.
        if (route != TallerRoute.CrearOrden) {
            StatusHeader("Taller", "Crear órdenes, administrar, entregadas y dashboard técnico.")
            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Adds one button per enum entry, in declaration order, including Menu and
                // CrearOrden. The filled Button marks the current route. Because the row is hidden
                // on CrearOrden, that entry is never shown filled.
                items(TallerRoute.entries.toList()) { item ->
                    if (item == route) {
                        // Clicking the already-selected button assigns the same value, so nothing
                        // changes.
                        Button(onClick = { route = item }) { Text(item.title) }
                    } else {
                        OutlinedButton(onClick = { route = item }) { Text(item.title) }
                    }
                }
            }
        }

        // weight(1f) gives this box only the height left after the header and the row. Sub-screens
        // that use fillMaxSize therefore fill that remainder, not the whole column.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
        ) {
            // This is an exhaustive when over the enum, so a new TallerRoute entry will not
            // compile until it gets a branch here.
            when (route) {
                // Each menu action just sets the route. The web callback is forwarded unchanged.
                TallerRoute.Menu -> TallerHomeScreen(
                    onCrearOrden = { route = TallerRoute.CrearOrden },
                    onAdministrarOrdenes = { route = TallerRoute.AdministrarOrdenes },
                    onEntregadas = { route = TallerRoute.Entregadas },
                    onDashboard = { route = TallerRoute.Dashboard },
                    onOpenWeb = onOpenWeb,
                )
                // This is the only sub-screen that gets a way back to the menu, since the route
                // row is hidden while it is shown.
                TallerRoute.CrearOrden -> CrearOrdenScreen(
                    repository = repository,
                    onOpenWeb = onOpenWeb,
                    onBackToMenu = { route = TallerRoute.Menu },
                    modifier = Modifier.fillMaxSize(),
                )
                // These calls use positional arguments, so they rely on each screen's parameter
                // order being repository, web callback, modifier.
                TallerRoute.AdministrarOrdenes -> AdministrarOrdenesScreen(repository, onOpenWeb, Modifier.fillMaxSize())
                TallerRoute.Entregadas -> OrdenesEntregadasScreen(repository, onOpenWeb, Modifier.fillMaxSize())
                TallerRoute.Dashboard -> TallerDashboardScreen(repository, onOpenWeb, Modifier.fillMaxSize())
            }
        }
    }
}

/**
 * The menu holds no state of its own. Every button delegates to a callback, and TallerScreen turns
 * each callback into a route change.
 */
@Composable
private fun TallerHomeScreen(
    onCrearOrden: () -> Unit,
    onAdministrarOrdenes: () -> Unit,
    onEntregadas: () -> Unit,
    onDashboard: () -> Unit,
    onOpenWeb: (String) -> Unit,
) {
    // A lazy list lets the five cards scroll when the box from TallerScreen is shorter than their
    // total height.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier.padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text("➕ Crear Orden", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
                    Text(
                        "Formulario técnico paso a paso para registrar equipos ingresados al taller.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Button(onClick = onCrearOrden) { Text("Abrir formulario rápido") }
                }
            }
        }
        item {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier.padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text("📋 Administrar Órdenes", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
                    Text(
                        "Consultá y gestioná órdenes. Búsqueda rápida de órdenes activas.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Button(onClick = onAdministrarOrdenes) { Text("Abrir módulo") }
                }
            }
        }
        item {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier.padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text("✅ Órdenes Entregadas", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
                    Text(
                        "Consultá el historial de órdenes completadas y entregadas.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Button(onClick = onEntregadas) { Text("Ver entregadas") }
                }
            }
        }
        item {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier.padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text("📊 Dashboard Técnico", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
                    Text(
                        "Resumen de órdenes, equipos y métricas operativas.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Button(onClick = onDashboard) { Text("Ver dashboard") }
                }
            }
        }
        item {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier.padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text("🌐 Web", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
                    Text(
                        "Abrí el módulo web de Fenix 360 cuando lo necesites.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Passes the fixed key "taller". How that key becomes a page is decided by
                    // whoever supplies onOpenWeb.
                    Button(onClick = { onOpenWeb("taller") }) { Text("Abrir web") }
                }
            }
        }
        // The 12dp list spacing also applies before this item, so the last card ends up with 12 +
        // 8 = 20dp of space below it.
        item { Spacer(modifier = Modifier.height(8.dp)) }
    }
}
