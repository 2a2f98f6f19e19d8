/* Backend stand-in: the branch's copiers, their last closed counters and the daily close. */
package com.quameto.stubs

import org.json.JSONArray
import org.json.JSONObject

private val COUNTERS = listOf("copia_bn", "impresion_bn", "copia_color", "impresion_color")

internal fun FenixBackendStub.copiadorasEndpoints() {
    val copiadoras = seed.getJSONArray("copiadoras").objects()
    val cierres = mutableListOf<JSONObject>()

    route("GET", "/copiadoras/disponibles") { request ->
        val sucursal = request.user!!.getLong("sucursal_id")
        val propias = copiadoras.filter { it.getLong("sucursal_id") == sucursal }
        StubReply(200, JSONArray(propias.map { JSONObject(it.toString()).apply { remove("snmp"); remove("ultimo_contador") } }).toString().toByteArray(), "application/json")
    }

    route("GET", "/copiadoras/{id}/ultimo-contador") { request ->
        val copiadora = copiadoras.firstOrNull { it.getInt("id").toString() == request.pathParams["id"] } ?: return@route errorReply(404, "Copiadora no encontrada.")
        okReply { copiadora.getJSONObject("ultimo_contador").let { last -> last.keys().forEach { put(it, last.get(it)) } } }
    }

    route("POST", "/copiadoras/registrar-reporte-global") { request ->
        val registros = request.json.optJSONArray("registros")?.objects().orEmpty()
        val fecha = request.json.optString("fecha")
        val problema = registros.firstNotNullOfOrNull { registro ->
            val copiadora = copiadoras.firstOrNull { it.getInt("id") == registro.optInt("copiadora_id") }
            when {
                copiadora == null -> "Copiadora ${registro.optInt("copiadora_id")} no existe."
                COUNTERS.any { registro.optLong(it) < copiadora.getJSONObject("ultimo_contador").optLong(it) } -> "${copiadora.getString("nombre")}: contador menor al último cierre."
                registro.optDouble("descuento_total") < 0 || registro.optDouble("valor_cobrado") < 0 -> "${copiadora.getString("nombre")}: valores negativos."
                else -> null
            }
        }
        when {
            fecha.isBlank() || registros.isEmpty() -> errorReply(400, "Fecha y registros son obligatorios.")
            problema != null -> errorReply(409, problema)
            else -> {
                registros.forEach { registro ->
                    val copiadora = copiadoras.first { it.getInt("id") == registro.getInt("copiadora_id") }
                    copiadora.put("ultimo_contador", JSONObject().put("fecha", fecha).apply { COUNTERS.forEach { put(it, registro.getLong(it)) } })
                }
                cierres += request.json
                val total = registros.sumOf { it.getDouble("valor_cobrado") }
                okReply("Cierre del $fecha registrado: ${"%.2f".format(total)} USD.") { put("cierres", cierres.size) }
            }
        }
    }
}
