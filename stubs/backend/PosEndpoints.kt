/* Backend stand-in: product search and sales (stock is lowered; a repeated request_id is answered with its first sale). */
package com.quameto.stubs

import org.json.JSONArray
import org.json.JSONObject

internal fun FenixBackendStub.posEndpoints() {
    val ventas = mutableListOf<JSONObject>()

    route("GET", "/productos/buscar") { request ->
        val query = request.param("q").lowercase()
        // exact=1 answers the products whose code is the query, or the text matches when none is.
        val byCode = productos().filter { p -> listOf("codigo", "codigo_barras", "sku").any { p.optString(it).lowercase() == query } }
        val found = byCode.takeIf { request.param("exact") == "1" && it.isNotEmpty() }
            ?: productos().filter { p -> query.split(Regex("\\s+")).all { it in "${p.getString("nombre")} ${p.optString("codigo")} ${p.optString("codigo_barras")}".lowercase() } }
        okReply { put("productos", JSONArray(found)) }
    }

    route("POST", "/venta/procesar_venta") { request ->
        val body = request.json
        ventas.firstOrNull { it.getString("request_id") == body.optString("request_id") }?.let { venta ->
            return@route okReply("Venta ${venta.getString("numero")} ya registrada.") { put("venta", venta) }
        }
        val lineas = body.optJSONArray("productos")?.objects().orEmpty()
        val faltante = lineas.firstOrNull { line ->
            val producto = producto(line.optLong("id"))
            producto == null || (producto.optBoolean("inventariado", true) && producto.getDouble("stock") < line.getInt("cantidad"))
        }
        when {
            body.optString("request_id").isBlank() -> errorReply(400, "request_id es obligatorio.")
            lineas.isEmpty() -> errorReply(400, "La venta no tiene productos.")
            faltante != null -> errorReply(409, "Stock insuficiente o producto inexistente (id ${faltante.optLong("id")}).")
            else -> {
                lineas.forEach { line ->
                    val producto = producto(line.getLong("id"))!!
                    if (producto.optBoolean("inventariado", true)) producto.put("stock", producto.getDouble("stock") - line.getInt("cantidad"))
                }
                val pago = body.getJSONArray("formas_pago").getJSONObject(0)
                val total = money(lineas.sumOf { it.getDouble("precio") * it.getInt("cantidad") })
                val venta = JSONObject().put("numero", "V-%06d".format(ventas.size + 1)).put("request_id", body.getString("request_id"))
                    .put("cliente", body.optString("cliente_nombre")).put("documento", body.optString("cliente_documento"))
                    .put("total", total).put("metodo", pago.getString("metodo")).put("referencia", pago.optString("referencia"))
                    .put("cambio", money(pago.optDouble("monto_recibido", total) - total))
                    .put("productos", JSONArray(lineas))
                ventas += venta
                okReply("Venta ${venta.getString("numero")} registrada.") { put("venta", venta) }
            }
        }
    }

    route("GET", "/api/ventas") { okReply { put("ventas", JSONArray(ventas)) } }
}
