package com.quameto.feature.inventario.conteo

import com.quameto.core.network.FenixCallResult
import org.json.JSONObject

private const val ENDPOINT_CICLO_ACTIVO = "/api/inventario/control/ciclo-activo"

private const val ENDPOINT_CICLOS = "/api/inventario/control/ciclos"

private const val ENDPOINT_BUSCAR_PRODUCTOS = "/productos/buscar"

private fun parseCiclo(result: FenixCallResult): ConteoCiclo? {
    if (result !is FenixCallResult.Success) return null
    val root = result.response.jsonObject ?: return null
    // The cycle may come wrapped in "ciclo" or directly at the root
    val json = root.optJSONObject("ciclo") ?: root
    // The id is looked up as "ciclo_id" then "id", first in the unwrapped object, then at the
    // root; 0 means none was found.
    val id = json.optInt("ciclo_id", json.optInt("id", root.optInt("ciclo_id", root.optInt("id", 0))))
    // A missing or non-positive id means there is no usable cycle, so the result is null and not a
    // cycle with id 0.
    if (id <= 0) return null
    return ConteoCiclo(
        id = id,
        sucursal = json.optString("sucursal", root.optString("sucursal", "")).takeIf { it.isNotBlank() },
        estado = json.optString("estado", root.optString("estado", "pendiente"))
    )
}

private fun parsePendientes(result: FenixCallResult): List<ConteoPendiente> {
    if (result !is FenixCallResult.Success) return emptyList()
    // A bare array is preferred; otherwise the list is taken from the first of "items",
    // "pendientes" or "data" present in an object response.
    val array = result.response.jsonArray
        ?: result.response.jsonObject?.optJSONArray("items")
        ?: result.response.jsonObject?.optJSONArray("pendientes")
        ?: result.response.jsonObject?.optJSONArray("data")
        ?: return emptyList()
    return buildList {
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            val productoId = item.optInt("producto_id", item.optInt("id", 0))
            // Entries without a positive product id are skipped because they could not be matched
            // against search results.
            if (productoId <= 0) continue
            add(
                ConteoPendiente(
                    productoId = productoId,
                    productoNombre = item.optString("producto", item.optString("nombre", "Producto #$productoId")),
                    stockSistema = item.optInt("stock_sistema", item.optInt("stock", 0))
                )
            )
        }
    }
}

private fun parseProductosBusqueda(result: FenixCallResult): List<ProductoBusqueda> {
    if (result !is FenixCallResult.Success) return emptyList()
    val array = result.response.jsonArray
        ?: result.response.jsonObject?.optJSONArray("productos")
        ?: result.response.jsonObject?.optJSONArray("items")
        ?: result.response.jsonObject?.optJSONArray("data")
        ?: result.response.jsonObject?.optJSONArray("resultado")
        ?: return emptyList()
    return buildList {
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            // Here "id" wins over "producto_id", the reverse of the pending-item order, with
            // "id_producto" as a last fallback.
            val id = item.optInt("id", item.optInt("producto_id", item.optInt("id_producto", 0)))
            if (id <= 0) continue
            add(
                ProductoBusqueda(
                    id = id,
                    nombre = firstString(item, "nombre", "producto", "descripcion") ?: "Producto #$id",
                    sku = firstString(item, "sku"),
                    codigo = firstString(item, "codigo", "codigo_producto", "codigoPrincipal"),
                    codigoBarras = firstString(item, "codigo_barras", "codigoBarras", "barcode")
                )
            )
        }
    }
}

// Returns the first present, non-blank value among the given keys, trimmed
private fun firstString(json: JSONObject, vararg names: String): String? {
    for (name in names) {
        // Absent and JSON null keys are skipped explicitly, so a null never turns into a text
        // value.
        if (!json.has(name) || json.isNull(name)) continue
        val value = json.optString(name, "").trim()
        if (value.isNotBlank()) return value
    }
    return null
}

private fun ProductoBusqueda.coincideExacto(value: String): Boolean {
    val clean = value.trim()
    // Each code is compared ignoring case, while the numeric id must match exactly; a null code
    // never equals the input.
    return sku.equals(clean, ignoreCase = true) ||
        codigo.equals(clean, ignoreCase = true) ||
        codigoBarras.equals(clean, ignoreCase = true) ||
        id.toString() == clean
}

// Keeps only the found products that still have a pending count
private fun sugerenciasPendientes(
    encontrados: List<ProductoBusqueda>,
    pendientes: List<ConteoPendiente>
): List<ConteoSugerencia> {
    // If two pending entries share a product id, the last one wins.
    val porId = pendientes.associateBy { it.productoId }
    return encontrados.mapNotNull { producto ->
        porId[producto.id]?.let { pendiente ->
            ConteoSugerencia(
                pendiente = pendiente,
                sku = producto.sku,
                codigo = producto.codigo,
                codigoBarras = producto.codigoBarras
            )
        }
    }
}

private fun metaProducto(item: ConteoSugerencia): String {
    val partes = buildList {
        item.sku?.let { add("SKU $it") }
        item.codigo?.let { add("Código $it") }
        item.codigoBarras?.let { add("Barras $it") }
        // The stock part is always added, so the result is never empty; with no codes and stock 5
        // it reads "Stock sistema 5".
        add("Stock sistema ${item.pendiente.stockSistema}")
    }
    return partes.joinToString(" · ")
}
