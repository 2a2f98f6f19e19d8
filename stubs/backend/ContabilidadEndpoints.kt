/*
 * Backend stand-in: accounting. A small chart of accounts, one petty-cash box per branch and its
 * movements; each movement posts a journal entry against the cash account, and balances, the
 * summary, the journal and the statements are computed from the entries.
 */
package com.quameto.stubs

import java.time.LocalDateTime
import org.json.JSONArray
import org.json.JSONObject

internal fun FenixBackendStub.contabilidadEndpoints() {
    val data = seed.getJSONObject("contabilidad")
    val cuentas = data.getJSONArray("cuentas").objects()
    val cajaCuenta = data.getLong("caja_cuenta_id")
    val asientos = mutableListOf<JSONObject>()
    val cajas = mutableListOf<JSONObject>()
    val movimientos = mutableListOf<JSONObject>()

    fun saldo(cuenta: JSONObject): Double {
        val lineas = asientos.flatMap { it.getJSONArray("lineas").objects() }.filter { it.getLong("cuenta_id") == cuenta.getLong("id") }
        val neto = lineas.sumOf { it.getDouble("debe") - it.getDouble("haber") }
        val deudora = cuenta.getString("tipo") in setOf("ACTIVO", "GASTO")
        return money(cuenta.getDouble("saldo_inicial") + if (deudora) neto else -neto)
    }
    fun conSaldo(cuenta: JSONObject) = JSONObject(cuenta.toString()).put("saldo", saldo(cuenta))
    fun total(tipo: String) = cuentas.filter { it.getString("tipo") == tipo }.sumOf { saldo(it) }
    /** The session's branch, or for an administrator the branch asked for. */
    fun sucursal(request: StubRequest, asked: Long?): Long? {
        val own = request.user!!.getLong("sucursal_id")
        return if (asked == null || asked == own || request.user.getBoolean("is_admin")) asked ?: own else null
    }
    fun cajaAbierta(sucursalId: Long) = cajas.lastOrNull { it.getLong("sucursal_id") == sucursalId && it.getString("estado") == "ABIERTA" }

    route("GET", "/api/contabilidad/resumen") {
        okReply {
            put("activos", total("ACTIVO")).put("pasivos", total("PASIVO")).put("patrimonio", total("PATRIMONIO"))
                .put("ingresos", total("INGRESO")).put("gastos", total("GASTO"))
        }
    }
    route("GET", "/api/contabilidad/cuentas") { request ->
        val q = request.param("q").lowercase()
        okReply { put("cuentas", JSONArray(cuentas.filter { "${it.getString("codigo")} ${it.getString("nombre")}".lowercase().contains(q) }.map(::conSaldo))) }
    }
    route("GET", "/api/contabilidad/bancos") { okReply { put("bancos", JSONArray(cuentas.filter { it.getString("subgrupo") == "Bancos" }.map(::conSaldo))) } }
    route("GET", "/api/contabilidad/diario") { request ->
        val desde = request.param("fecha_inicio").ifBlank { "0000" }
        val hasta = request.param("fecha_fin").ifBlank { "9999" }
        okReply { put("asientos", JSONArray(asientos.filter { it.getString("fecha").take(10) in desde..hasta })) }
    }
    route("GET", "/api/contabilidad/estados/balance") {
        okReply {
            listOf("ACTIVO" to "activos", "PASIVO" to "pasivos", "PATRIMONIO" to "patrimonio").forEach { (tipo, key) ->
                put(key, JSONArray(cuentas.filter { it.getString("tipo") == tipo }.map(::conSaldo)))
            }
            put("resultado_del_ejercicio", total("INGRESO") - total("GASTO"))
        }
    }
    route("GET", "/api/contabilidad/estados/resultados") {
        okReply { put("ingresos", total("INGRESO")).put("gastos", total("GASTO")).put("resultado", total("INGRESO") - total("GASTO")) }
    }
    route("GET", "/api/contabilidad/sucursales") { okReply { put("sucursales", data.getJSONArray("sucursales")) } }
    route("GET", "/api/contabilidad/empleados") { request ->
        val sucursalId = sucursal(request, request.param("sucursal_id").toLongOrNull())
        okReply { put("empleados", JSONArray(data.getJSONArray("empleados").objects().filter { it.getLong("sucursal_id") == sucursalId })) }
    }
    route("GET", "/api/contabilidad/terceros") { request ->
        val q = request.param("q").lowercase()
        okReply { put("terceros", JSONArray(data.getJSONArray("terceros").objects().filter { it.getString("nombre").lowercase().contains(q) })) }
    }
    route("GET", "/api/contabilidad/caja") { request ->
        val sucursalId = sucursal(request, request.param("sucursal_id").toLongOrNull()) ?: return@route errorReply(403, "No puede consultar la caja de otra sucursal.")
        val caja = cajas.lastOrNull { it.getLong("sucursal_id") == sucursalId }
        okReply {
            put("caja", caja ?: JSONObject.NULL)
            put("movimientos", JSONArray(movimientos.filter { caja != null && it.getLong("caja_id") == caja.getLong("caja_id") }))
        }
    }
    route("POST", "/api/contabilidad/caja/abrir") { request ->
        val sucursalId = sucursal(request, request.json.optLong("sucursal_id").takeIf { it > 0 }) ?: return@route errorReply(403, "No puede operar la caja de otra sucursal.")
        if (cajaAbierta(sucursalId) != null) return@route errorReply(409, "La caja ya está abierta.")
        cajas += JSONObject().put("caja_id", cajas.size + 1).put("sucursal_id", sucursalId).put("estado", "ABIERTA")
            .put("apertura", LocalDateTime.now().withNano(0).toString()).put("cierre", "").put("ajustada", false)
        okReply("Caja abierta.")
    }
    route("POST", "/api/contabilidad/caja/cerrar") { request ->
        val sucursalId = sucursal(request, request.json.optLong("sucursal_id").takeIf { it > 0 }) ?: return@route errorReply(403, "No puede operar la caja de otra sucursal.")
        val caja = cajaAbierta(sucursalId) ?: return@route errorReply(409, "No hay una caja abierta.")
        caja.put("estado", "CERRADA").put("cierre", LocalDateTime.now().withNano(0).toString())
        okReply("Caja cerrada.")
    }
    route("POST", "/api/contabilidad/caja/movimientos") { request ->
        val body = request.json
        val sucursalId = sucursal(request, body.optLong("sucursal_id").takeIf { it > 0 }) ?: return@route errorReply(403, "No puede operar la caja de otra sucursal.")
        val caja = cajaAbierta(sucursalId) ?: return@route errorReply(409, "La caja está cerrada.")
        val contra = cuentas.firstOrNull { it.getLong("id") == body.optLong("cuenta_id") } ?: return@route errorReply(400, "La contracuenta no existe.")
        val monto = body.optDouble("monto", 0.0)
        val tipo = body.optString("tipo")
        if (monto <= 0 || tipo !in setOf("INGRESO", "EGRESO")) return@route errorReply(400, "Tipo o monto inválido.")
        // INGRESO: the cash account is debited; EGRESO: it is credited.
        val (debe, haber) = if (tipo == "INGRESO") cajaCuenta to contra.getLong("id") else contra.getLong("id") to cajaCuenta
        val fecha = body.optString("fecha").ifBlank { LocalDateTime.now().toLocalDate().toString() }
        asientos += JSONObject().put("id", asientos.size + 1).put("fecha", fecha).put("concepto", body.optString("concepto"))
            .put("lineas", JSONArray().put(JSONObject().put("cuenta_id", debe).put("debe", monto).put("haber", 0.0))
                .put(JSONObject().put("cuenta_id", haber).put("debe", 0.0).put("haber", monto)))
        val movimiento = JSONObject(body.toString()).put("id", movimientos.size + 1).put("caja_id", caja.getLong("caja_id")).put("fecha", fecha)
            .put("fuente", "ANDROID").put("estado", "REGISTRADO").put("cuenta_debe_id", debe).put("cuenta_haber_id", haber).put("sucursal_id", sucursalId)
        movimientos += movimiento
        okReply("$tipo registrado por $${"%.2f".format(monto)}.") { put("movimiento", movimiento) }
    }
}
