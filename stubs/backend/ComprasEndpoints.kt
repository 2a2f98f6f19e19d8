/*
 * Backend stand-in: purchases. Suppliers, payment accounts, product creation with a category
 * suggestion, and purchase registration, which raises the products' stock and cost, gets a PDF
 * and feeds the history and the summary.
 */
package com.quameto.stubs

import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

internal fun FenixBackendStub.comprasEndpoints() {
    val data = seed.getJSONObject("compras")
    val proveedores = data.getJSONArray("proveedores").objects()
    val cuentas = data.getJSONArray("cuentas_pago").objects()
    val sucursales = seed.getJSONObject("contabilidad").getJSONArray("sucursales").objects()
    val compras = mutableListOf<JSONObject>()

    route("GET", "/api/compras/contexto") { request ->
        val user = request.user!!
        val admin = user.getBoolean("is_admin")
        okReply {
            put("session", JSONObject().put("is_admin", admin).put("sucursal_id", user.getLong("sucursal_id")).put("nombre", user.getString("nombre")))
            put("sucursales", JSONArray(sucursales.filter { admin || it.getLong("id") == user.getLong("sucursal_id") }))
        }
    }

    route("GET", "/api/compras/proveedores") { request ->
        val q = request.param("q").lowercase()
        okReply { put("proveedores", JSONArray(proveedores.filter { "${it.getString("nombre")} ${it.optString("ruc")}".lowercase().contains(q) })) }
    }

    route("GET", "/api/compras/cuentas-pago") { request ->
        val sucursal = request.param("sucursal_id").toLongOrNull() ?: request.user!!.getLong("sucursal_id")
        val forma = request.param("forma_pago")
        okReply {
            put("cuentas", JSONArray(cuentas.filter { it.getLong("sucursal_id") == sucursal && forma in it.getJSONArray("formas").let { f -> (0 until f.length()).map(f::getString) } }))
        }
    }

    // The category of the catalog product sharing most words with the name.
    route("GET", "/api/productos/sugerir-categoria") { request ->
        val words = request.param("nombre").lowercase().split(Regex("\\s+")).filter { it.length > 2 }.toSet()
        val best = productos().maxByOrNull { p -> p.getString("nombre").lowercase().split(Regex("\\s+")).count { it in words } }
            ?.takeIf { p -> p.getString("nombre").lowercase().split(Regex("\\s+")).any { it in words } }
        okReply { put("categoria", best?.optString("categoria") ?: "General").put("subcategoria", best?.optString("subcategoria") ?: "") }
    }

    route("POST", "/api/productos/crear") { request ->
        val body = request.json
        val codigo = body.optString("codigo_barras").trim()
        when {
            body.optString("nombre").isBlank() || body.optDouble("precio", 0.0) <= 0 -> errorReply(400, "Nombre y precio son obligatorios.")
            productos().any { it.optString("codigo_barras") == codigo && codigo.isNotBlank() } -> errorReply(409, "Ya existe un producto con el código $codigo.")
            else -> {
                val producto = JSONObject(body.toString()).put("id", (productos().maxOfOrNull { it.getLong("id") } ?: 0) + 1)
                    .put("codigo", codigo).put("sku", "SKU-$codigo").put("stock", 0).put("inventariado", "Sí").put("stock_minimo", 0).put("marca", "")
                seed.getJSONArray("productos").put(producto)
                okReply("Producto creado.") { put("producto", producto) }
            }
        }
    }

    route("POST", "/api/compras/registrar") { request ->
        val body = request.json
        val user = request.user!!
        val admin = user.getBoolean("is_admin")
        val proveedor = proveedores.firstOrNull { it.getLong("id") == body.optLong("proveedor_id") }
        val lineas = body.optJSONArray("productos")?.objects().orEmpty()
        val forma = body.optString("forma_pago")
        val problema = when {
            proveedor == null -> "Proveedor no encontrado."
            lineas.isEmpty() || lineas.any { producto(it.optLong("producto_id")) == null || it.optDouble("cantidad", 0.0) <= 0 } -> "Productos inválidos."
            !admin && (forma != "EFECTIVO" || body.optString("origen_pago") != "CAJA_CHICA") -> "Tu usuario solo registra compras en efectivo de caja chica."
            admin && forma != "CREDITO" && cuentas.none { it.getLong("id") == body.optLong("cuenta_id") } -> "Cuenta de pago inválida."
            admin && forma in setOf("TRANSFERENCIA", "DEUNA", "TARJETA", "CHEQUE") && body.optString("referencia").isBlank() -> "La referencia es obligatoria."
            else -> null
        }
        if (problema != null) return@route errorReply(400, problema)
        lineas.forEach { linea ->
            val p = producto(linea.getLong("producto_id"))!!
            p.put("stock", p.optDouble("stock", 0.0) + linea.getDouble("cantidad")).put("costo", linea.getDouble("costo"))
        }
        val subtotal = money(lineas.sumOf { it.getDouble("cantidad") * it.getDouble("costo") })
        val iva = money(lineas.sumOf { it.getDouble("cantidad") * it.getDouble("costo") * producto(it.getLong("producto_id"))!!.optDouble("iva", 0.0) / 100 })
        val id = compras.size + 1L
        val sucursalId = if (admin) body.optLong("sucursal_id").takeIf { it > 0 } ?: user.getLong("sucursal_id") else user.getLong("sucursal_id")
        val compra = JSONObject().put("id", id).put("numero", "C-%06d".format(id))
            .put("fecha", body.optString("fecha").ifBlank { LocalDate.now().toString() })
            .put("proveedor", proveedor!!.getString("nombre")).put("sucursal", sucursales.firstOrNull { it.getLong("id") == sucursalId }?.getString("nombre").orEmpty())
            .put("documento", body.optString("numero_documento")).put("tipo", body.optString("tipo_comprobante")).put("estado", "REGISTRADA")
            .put("forma_pago", forma).put("origen_pago", body.optString("origen_pago")).put("referencia", body.optString("referencia"))
            .put("subtotal", subtotal).put("iva", iva).put("total", money(subtotal + iva)).put("lineas", JSONArray(lineas))
        compras += compra
        okReply("Compra ${compra.getString("numero")} registrada por $${"%.2f".format(subtotal + iva)}.") {
            put("compra_id", id).put("pdf_url", "/api/compras/pdf/$id")
        }
    }

    route("GET", "/api/compras/pdf/{id}") { request ->
        val compra = compras.firstOrNull { it.getLong("id").toString() == request.pathParams["id"] } ?: return@route errorReply(404, "Compra no encontrada.")
        val lines = listOf("FENIX 360 - Compra ${compra.getString("numero")}", "Proveedor: ${compra.getString("proveedor")}", "Documento: ${compra.getString("documento")}") +
            compra.getJSONArray("lineas").objects().map { "${it.getDouble("cantidad")} x ${producto(it.getLong("producto_id"))!!.getString("nombre")}  $${it.getDouble("costo")}" } +
            "Total: $${compra.getDouble("total")}"
        StubReply(200, pdf(lines), "application/pdf", mapOf("Content-Disposition" to "attachment; filename=\"compra-${compra.getString("numero")}.pdf\""))
    }

    route("GET", "/api/compras/filtrar") { request ->
        val desde = request.param("fecha_inicio").ifBlank { "0000" }
        val hasta = request.param("fecha_fin").ifBlank { "9999" }
        val found = compras.filter { it.getString("fecha") in desde..hasta }
        okReply {
            put("compras", JSONArray(found))
            put("totales", JSONObject().put("subtotal", money(found.sumOf { it.getDouble("subtotal") })).put("iva", money(found.sumOf { it.getDouble("iva") }))
                .put("total", money(found.sumOf { it.getDouble("total") })))
        }
    }

    route("GET", "/api/compras/resumen") {
        val porProveedor = compras.groupBy { it.getString("proveedor") }.mapValues { (_, list) -> money(list.sumOf { it.getDouble("total") }) }
            .toList().sortedByDescending { it.second }
        val total = money(compras.sumOf { it.getDouble("total") })
        okReply {
            put("total_compras", total).put("numero_compras", compras.size).put("ticket_promedio", if (compras.isEmpty()) 0.0 else money(total / compras.size))
                .put("mejor_proveedor", porProveedor.firstOrNull()?.first ?: "")
                .put("top_proveedores", JSONArray(porProveedor.take(5).map { JSONObject().put("proveedor", it.first).put("total", it.second) }))
        }
    }
}
