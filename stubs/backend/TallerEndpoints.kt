/*
 * Backend stand-in: the workshop (orders, their states and documents, delivered-orders history,
 * dashboard figures, device models and the catalog of parts and services).
 */
package com.quameto.stubs

import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

private val FINAL_STATES = setOf("ENTREGADO", "ANULADA")

internal fun FenixBackendStub.tallerEndpoints() {
    val modelos = seed.getJSONArray("modelos").objects().toMutableList()
    val catalogo = seed.getJSONArray("catalogo").objects()
    val ordenes = seed.getJSONArray("ordenes").objects().toMutableList()

    fun matches(text: String, query: String) = query.lowercase().split(Regex("\\s+")).all { it in text.lowercase() }
    fun orden(request: StubRequest) = ordenes.firstOrNull { it.getLong("id") == request.pathParams.getValue("id").toLongOrNull() }
    fun item(id: Long) = catalogo.first { it.getLong("id") == id }
    fun total(orden: JSONObject) = money(orden.getJSONArray("productos").objects().sumOf { it.getDouble("precio_final") * it.getInt("cantidad") })
    fun summary(orden: JSONObject) = JSONObject(orden.toString()).put("total", total(orden)).put("cedula", orden.getString("cliente_identificacion")).apply { remove("productos") }
    fun pdfOf(orden: JSONObject) = storeDocument(
        "orden-${orden.getString("numero_orden")}.pdf",
        listOf("FENIX 360 - Orden de servicio ${orden.getString("numero_orden")}", "Cliente: ${orden.getString("nombre_cliente")}",
            "Equipo: ${orden.getString("equipo_marca")} ${orden.getString("equipo_modelo")}", "Falla: ${orden.optString("falla_reportada")}",
            "Estado: ${orden.getString("estado_servicio")}") +
            orden.getJSONArray("productos").objects().map { "${it.getInt("cantidad")} x ${item(it.getLong("id")).getString("nombre")}  $${it.getDouble("precio_final")}" } +
            "Total: $${total(orden)}",
    )

    /** Each sold line of the delivered orders whose delivery date is in the request's range. */
    fun deliveredLines(request: StubRequest): List<Pair<JSONObject, JSONObject>> {
        val desde = request.param("fecha_inicio").ifBlank { "0000-01-01" }
        val hasta = request.param("fecha_fin").ifBlank { "9999-12-31" }
        val search = request.param("search")
        return ordenes.filter { it.getString("estado_servicio") == "ENTREGADO" && it.optString("fecha_entrega") in desde..hasta }
            // The text is matched against the order and the names of its items, as the rows show them.
            .filter { orden -> search.isBlank() || matches("$orden ${orden.getJSONArray("productos").objects().joinToString(" ") { item(it.getLong("id")).getString("nombre") }}", search) }
            .flatMap { orden -> orden.getJSONArray("productos").objects().map { orden to it } }
    }

    fun lineFigures(line: JSONObject): Triple<Double, Double, Double> {
        val product = item(line.getLong("id"))
        val total = line.getDouble("precio_final") * line.getInt("cantidad")
        val costo = product.getDouble("costo") * line.getInt("cantidad")
        return Triple(money(total), money(costo), money(total / (1 + product.getDouble("iva") / 100) - costo))
    }

    route("GET", "/dispositivos-modelos/buscar") { request ->
        val query = request.param("q", "query", "term")
        okReply { put("modelos", JSONArray(modelos.filter { matches("${it.getString("marca")} ${it.getString("modelo_comercial")} ${it.optString("modelo_tecnico")}", query) })) }
    }

    route("GET", "/dispositivos-modelos/api/listar") { okReply { put("modelos", JSONArray(modelos)) } }

    route("POST", "/dispositivos-modelos/api/crear") { request ->
        val marca = request.json.optString("marca").trim()
        val comercial = request.json.optString("modelo_comercial").trim()
        when {
            marca.isBlank() || comercial.isBlank() -> errorReply(400, "Marca y modelo comercial son obligatorios.")
            modelos.any { it.getString("marca").equals(marca, true) && it.getString("modelo_comercial").equals(comercial, true) } ->
                errorReply(409, "El modelo $marca $comercial ya existe.")
            else -> {
                val modelo = JSONObject().put("id", modelos.maxOf { it.getInt("id") } + 1).put("marca", marca).put("modelo_comercial", comercial)
                    .put("modelo_tecnico", request.json.optString("modelo_tecnico").trim()).put("foto", request.json.optString("foto").trim())
                modelos += modelo
                okReply("Modelo creado.") { put("modelo", modelo) }
            }
        }
    }

    route("GET", "/productos/buscar_item") { request ->
        val query = request.param("q", "query")
        okReply { put("items", JSONArray(catalogo.filter { matches("${it.getString("codigo")} ${it.getString("nombre")}", query) })) }
    }

    route("POST", "/api/detalle_orden/guardar_orden_completa") { request ->
        val datos = request.json.optJSONObject("orden") ?: JSONObject()
        val productos = request.json.optJSONArray("productos")?.objects().orEmpty()
        val requestId = request.json.optString("request_id")
        val repetida = ordenes.firstOrNull { requestId.isNotBlank() && it.optString("request_id") == requestId }
        when {
            repetida != null -> okReply("Orden ya registrada.") {
                put("numero_orden", repetida.getString("numero_orden")).put("id_orden", repetida.getLong("id")).put("pdf_url", repetida.getString("pdf_url"))
            }
            datos.optString("cliente_identificacion").isBlank() -> errorReply(400, "El cliente es obligatorio.")
            modelos.none { it.getInt("id") == datos.optInt("id_modelo") } -> errorReply(400, "El modelo no existe en el catálogo.")
            productos.isEmpty() || productos.any { p -> catalogo.none { it.getLong("id") == p.optLong("id") } } ->
                errorReply(400, "Todos los repuestos y servicios deben existir en Catálogo.")
            else -> {
                val id = (ordenes.maxOfOrNull { it.getLong("id") } ?: 0L) + 1
                val orden = JSONObject(datos.toString()).put("id", id).put("numero_orden", "OT-%06d".format(id))
                    .put("estado_servicio", "RECIBIDO").put("fecha_ingreso", LocalDate.now().toString())
                    .put("productos", JSONArray(productos.map { JSONObject().put("id", it.getLong("id")).put("cantidad", it.getInt("cantidad")).put("precio_final", it.getDouble("precio_final")) }))
                orden.put("pdf_url", pdfOf(orden))
                ordenes += orden
                okReply("Orden ${orden.getString("numero_orden")} creada.") {
                    put("numero_orden", orden.getString("numero_orden")).put("id_orden", id).put("pdf_url", orden.getString("pdf_url"))
                }
            }
        }
    }

    route("GET", "/api/detalle_orden/ordenes/") { request ->
        val query = request.param("query", "busqueda", "nombre_cliente")
        okReply { put("ordenes", JSONArray(ordenes.filter { query.isBlank() || matches(summary(it).toString(), query) }.map(::summary))) }
    }

    route("GET", "/api/detalle_orden/detalle/{id}") { request ->
        val orden = orden(request) ?: return@route errorReply(404, "Orden no encontrada.")
        okReply { put("orden", JSONObject(orden.toString()).put("total", total(orden))) }
    }

    route("GET", "/api/detalle_orden/reimprimir/{id}") { request ->
        val orden = orden(request) ?: return@route errorReply(404, "Orden no encontrada.")
        okReply("Reimpresión de ${orden.getString("numero_orden")} generada.") { put("pdf_url", pdfOf(orden)) }
    }

    route("PUT", "/api/detalle_orden/cambiar_estado_orden/{id}") { request ->
        val orden = orden(request) ?: return@route errorReply(404, "Orden no encontrada.")
        val estado = request.json.optString("estado_servicio")
        when {
            orden.getString("estado_servicio") in FINAL_STATES -> errorReply(409, "La orden está en estado final.")
            estado !in setOf("REPARADO", "NO REPARADO") -> errorReply(400, "Estado no permitido: $estado")
            request.json.optString("motivo").trim().length < 5 -> errorReply(400, "El motivo es obligatorio.")
            else -> {
                orden.put("estado_servicio", estado).put("motivo", request.json.getString("motivo"))
                okReply("Orden ${orden.getString("numero_orden")} marcada como $estado.")
            }
        }
    }

    route("DELETE", "/api/detalle_orden/eliminar/{id}") { request ->
        val orden = orden(request) ?: return@route errorReply(404, "Orden no encontrada.")
        when {
            orden.getString("estado_servicio") in FINAL_STATES -> errorReply(409, "La orden está en estado final.")
            request.json.optString("motivo").trim().length < 10 -> errorReply(400, "El motivo de anulación es obligatorio.")
            else -> {
                orden.put("estado_servicio", "ANULADA").put("motivo", request.json.getString("motivo"))
                okReply("Orden ${orden.getString("numero_orden")} anulada.")
            }
        }
    }

    route("GET", "/api/detalle_orden/historico_ventas") { request ->
        val lines = deliveredLines(request)
        val entregas = lines.map { (orden, line) ->
            val (total, _, ganancia) = lineFigures(line)
            val product = item(line.getLong("id"))
            JSONObject().put("fecha", orden.getString("fecha_entrega")).put("numero_orden", orden.getString("numero_orden"))
                .put("nombre_cliente", orden.getString("nombre_cliente")).put("producto", product.getString("nombre"))
                .put("cantidad", line.getInt("cantidad")).put("precio_unitario", line.getDouble("precio_final"))
                .put("iva_percent", product.getDouble("iva")).put("total_con_iva", total).put("ganancia", ganancia)
        }
        okReply {
            put("entregas", JSONArray(entregas))
            put("totales", JSONObject().put("total_ventas", money(entregas.sumOf { it.getDouble("total_con_iva") }))
                .put("total_ganancia", money(entregas.sumOf { it.getDouble("ganancia") })))
        }
    }

    route("GET", "/api/detalle_orden/detalle_ventas/ganancias_st") { request ->
        okReply {
            put("ganancias", JSONArray(deliveredLines(request).map { (orden, line) ->
                val (total, costo, ganancia) = lineFigures(line)
                JSONObject().put("fecha", orden.getString("fecha_entrega")).put("orden", orden.getString("numero_orden"))
                    .put("cliente", orden.getString("nombre_cliente")).put("producto", item(line.getLong("id")).getString("nombre"))
                    .put("cantidad", line.getInt("cantidad")).put("total", total).put("costo", costo).put("ganancia", ganancia)
                    .put("margen", if (total > 0) money(ganancia * 100 / total) else 0.0)
            }))
        }
    }

    route("GET", "/api/detalle_orden/dashboard/kpis") { request ->
        val desde = request.param("fecha_inicio").ifBlank { "0000-01-01" }
        val hasta = request.param("fecha_fin").ifBlank { "9999-12-31" }
        val enRango = ordenes.filter { it.getString("fecha_ingreso") in desde..hasta }
        fun count(estado: String) = enRango.count { it.getString("estado_servicio") == estado }
        val entregadas = enRango.filter { it.getString("estado_servicio") == "ENTREGADO" }
        val ingresos = money(entregadas.sumOf { total(it) })
        val ganancia = money(entregadas.flatMap { it.getJSONArray("productos").objects() }.sumOf { lineFigures(it).third })
        okReply {
            put("kpis", JSONObject().put("total_ordenes", enRango.size).put("pendientes", count("RECIBIDO"))
                .put("diagnostico", count("EN DIAGNOSTICO")).put("reparadas", count("REPARADO")).put("no_reparadas", count("NO REPARADO"))
                .put("entregadas", entregadas.size).put("garantias", count("GARANTIA")).put("anuladas", count("ANULADA"))
                .put("ingresos", ingresos).put("ganancia", ganancia)
                .put("ticket_promedio", if (entregadas.isEmpty()) 0.0 else money(ingresos / entregadas.size)))
        }
    }
}
