/*
 * Backend stand-in: inventory. Analytics over the stored products (low stock, valuation) and
 * counting cycles per branch: opening one freezes the products' stock as the pending list, and
 * each count records the counted stock and takes the product off the list.
 */
package com.quameto.stubs

import org.json.JSONArray
import org.json.JSONObject

internal fun FenixBackendStub.inventarioEndpoints() {
    val ciclos = mutableListOf<JSONObject>()
    /** Pending products of each cycle, by cycle id. */
    val pendientes = mutableMapOf<Int, MutableList<JSONObject>>()

    fun activo(request: StubRequest) = ciclos.firstOrNull { it.getString("sucursal") == request.user!!.getString("sucursal_nombre") }

    route("GET", "/api/inventario/stock-bajo") {
        val bajos = productos().filter { it.getDouble("stock") < it.optDouble("stock_minimo", 0.0) }
        okReply { put("productos", JSONArray(bajos.map { JSONObject().put("id", it.getLong("id")).put("nombre", it.getString("nombre")).put("stock", it.get("stock")).put("stock_minimo", it.get("stock_minimo")) })) }
    }

    route("GET", "/api/inventario/valoracion") {
        val lista = productos()
        okReply {
            put("productos", lista.size)
            put("valor_costo", money(lista.sumOf { it.getDouble("stock") * it.optDouble("costo", 0.0) }))
            put("valor_venta", money(lista.sumOf { it.getDouble("stock") * it.optDouble("precio", 0.0) }))
        }
    }

    route("GET", "/api/inventario/control/ciclo-activo") { request -> okReply { put("ciclo", activo(request) ?: JSONObject.NULL) } }

    route("POST", "/api/inventario/control/ciclos") { request ->
        if (activo(request) != null) return@route errorReply(409, "Ya hay un ciclo de conteo abierto en esta sucursal.")
        val ciclo = JSONObject().put("id", ciclos.size + 1).put("sucursal", request.user!!.getString("sucursal_nombre")).put("estado", "abierto")
        ciclos += ciclo
        pendientes[ciclo.getInt("id")] = productos().filter { it.optString("inventariado", "Sí") != "No" }
            .map { JSONObject().put("producto_id", it.getLong("id")).put("producto", it.getString("nombre")).put("stock_sistema", it.getDouble("stock").toInt()) }
            .toMutableList()
        okReply("Ciclo ${ciclo.getInt("id")} abierto.") { put("ciclo", ciclo) }
    }

    route("GET", "/api/inventario/control/ciclos/{id}/pendientes") { request ->
        val lista = pendientes[request.pathParams.getValue("id").toIntOrNull()] ?: return@route errorReply(404, "Ciclo no encontrado.")
        okReply { put("items", JSONArray(lista)) }
    }

    route("POST", "/api/inventario/control/ciclos/{id}/conteos") { request ->
        val lista = pendientes[request.pathParams.getValue("id").toIntOrNull()] ?: return@route errorReply(404, "Ciclo no encontrado.")
        val body = request.json
        val pendiente = lista.firstOrNull { it.getLong("producto_id") == body.optLong("producto_id") }
        val contado = body.optInt("stock_contado", -1)
        when {
            pendiente == null -> errorReply(409, "El producto ya fue contado o no pertenece a este ciclo.")
            contado < 0 -> errorReply(400, "stock_contado debe ser 0 o mayor.")
            else -> {
                lista.remove(pendiente)
                producto(pendiente.getLong("producto_id"))!!.put("stock", contado)
                okReply("Conteo registrado: ${pendiente.getString("producto")}, diferencia ${contado - pendiente.getInt("stock_sistema")}.")
            }
        }
    }
}
