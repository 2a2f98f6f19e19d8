/*
 * Shows the inventory module as a column with a header and a row of section buttons above a
 * content box. The selected section decides which screen fills that box. The product section
 * searches the catalog each time the query changes. It turns each JSON product into an
 * InventoryProduct and lists the results in cards with prices, stock and a low-stock colour.
 */
package com.quameto.feature.inventario

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quameto.core.common.EndpointSpec
import com.quameto.core.common.usd
import com.quameto.core.designsystem.ErrorText
import com.quameto.core.designsystem.FenixCard
import com.quameto.core.designsystem.FenixTextField
import com.quameto.core.designsystem.StatusHeader
import com.quameto.core.network.FenixCallResult
import com.quameto.core.network.FenixRepository
import com.quameto.feature.inventario.compras.ComprasScreen
import com.quameto.feature.inventario.conteo.ConteoMercaderiaScreen
import com.quameto.feature.shared.GenericModuleScreen
import java.text.DecimalFormat
import org.json.JSONObject

@Composable
fun InventarioScreen(
    repository: FenixRepository,
    onOpenWeb: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Saved with rememberSaveable, so a configuration change keeps the chosen section; the screen
    // starts on Productos.
    var section by rememberSaveable { mutableStateOf(InventorySection.Productos) }
    // Padding is dropped only for Conteo, which lets that screen use the full width and height.
    Column(
        modifier = modifier.fillMaxSize().padding(if (section == InventorySection.Conteo) 0.dp else 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The counting screen has its own bar with a back button, so the header and the section
        // chips are hidden while it is shown.
        if (section != InventorySection.Conteo) {
            StatusHeader("Inventario", "Productos, compras, analítica y conteo de mercadería.")
            LazyRow(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each enum entry gets one button, in declaration order. The selected one is a
                // filled Button and the rest are outlined. A click only reassigns section, and
                // that recomposes the when below.
                items(InventorySection.entries.toList()) { item ->
                    if (item == section) {
                        Button(onClick = { section = item }) { Text(item.label) }
                    } else {
                        OutlinedButton(onClick = { section = item }) { Text(item.label) }
                    }
                }
            }
        }
        // weight(1f) gives the section all the height left under the header, so the scrolling
        // lists inside it get a bounded size.
        Box(Modifier.fillMaxWidth().weight(1f)) {
            when (section) {
                InventorySection.Productos -> ProductosSection(repository)
                InventorySection.Compras -> ComprasScreen(repository, onOpenWeb)
                InventorySection.Analitica -> GenericModuleScreen(
                    "Analítica", "Productos bajo el stock mínimo y valoración del inventario.",
                    listOf(
                        EndpointSpec(title = "Stock bajo el mínimo", path = "/api/inventario/stock-bajo"),
                        EndpointSpec(title = "Valoración del inventario", path = "/api/inventario/valoracion"),
                    ),
                    repository, onOpenWeb,
                )
                // The back action always returns to Productos, not to whichever section was open
                // before Conteo.
                InventorySection.Conteo -> ConteoMercaderiaScreen(repository, onBack = { section = InventorySection.Productos })
            }
        }
    }
}

@Composable
private fun ProductosSection(repository: FenixRepository) {
    // These use plain remember. Switching to another section removes this composable, so the
    // query, the list and the error start empty again when the user comes back.
    var query by remember { mutableStateOf("") }
    var products by remember { mutableStateOf<List<InventoryProduct>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    // A new query cancels the request still running for the previous one; a blank one lists all.
    LaunchedEffect(query) {
        // The trimmed query goes out with view=full and exact=0. A blank query is sent as well.
        when (val result = repository.getJson("/productos/buscar", mapOf("q" to query.trim(), "view" to "full", "exact" to "0"))) {
            is FenixCallResult.Success -> {
                // A body or productos array that is missing gives an empty list through orEmpty,
                // and the previous error is cleared. On Failure only error changes, so the last
                // successful list stays on screen. getLong makes id required for each product.
                products = result.response.jsonObject?.optJSONArray("productos")?.let { array ->
                    (0 until array.length()).map { inventoryProductOf(array.getJSONObject(it)) }
                }.orEmpty()
                error = null
            }
            is FenixCallResult.Failure -> error = result.message
        }
    }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { FenixTextField(query, { query = it }, "Buscar por nombre o código") }
        item { ErrorText(error) }
        // Cards are keyed by id. LazyColumn throws on duplicate keys, so ids in one response must
        // be distinct.
        items(products, key = { it.id }) { product ->
            FenixCard(title = product.nombre, subtitle = listOfNotNull(product.codigo, product.sku).joinToString(" · ")) {
                // The category and brand line appears only when at least one of them is present.
                listOfNotNull(product.categoria, product.marca).takeIf { it.isNotEmpty() }?.let { Text(it.joinToString(" · ")) }
                Text("Precio ${usd(product.precio)} · Costo ${usd(product.costo)} · IVA ${quantity.format(product.iva)}%")
                // The text is red only when stock is strictly below the minimum. For example,
                // stock 2 with minimum 2 keeps the normal colour.
                Text(
                    "Stock ${quantity.format(product.stock)} · mínimo ${quantity.format(product.stockMinimo)}",
                    color = if (product.stock < product.stockMinimo) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                )
                if (!product.inventariado) Text("Sin control de inventario")
            }
        }
    }
}

/**
 * Prints at most two decimals and no trailing zeros: 3.0 prints as 3, 2.5 as 2.5 and 1.256 as
 * 1.26. The decimal separator follows the device locale.
 */
private val quantity = DecimalFormat("0.##")

/**
 * Blank text fields become null so the cards can leave them out, and missing numbers default to
 * 0.0. For inventariado, "NO " trims and lowercases to "no" and gives false, while "Sí", "1" or
 * any other text outside the list gives true.
 */
private fun inventoryProductOf(item: JSONObject) = InventoryProduct(
    id = item.getLong("id"),
    nombre = item.optString("nombre"),
    sku = item.optString("sku").ifBlank { null },
    codigo = item.optString("codigo").ifBlank { null },
    categoria = item.optString("categoria").ifBlank { null },
    marca = item.optString("marca").ifBlank { null },
    precio = item.optDouble("precio", 0.0),
    costo = item.optDouble("costo", 0.0),
    stock = item.optDouble("stock", 0.0),
    stockMinimo = item.optDouble("stock_minimo", 0.0),
    iva = item.optDouble("iva", 0.0),
    // The backend writes "Sí" or "No"; a missing value counts as inventoried.
    inventariado = item.optString("inventariado", "Sí").trim().lowercase() !in listOf("no", "0", "false"),
)
