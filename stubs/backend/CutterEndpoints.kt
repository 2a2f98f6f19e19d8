/* Backend stand-in: the Cutter catalog, master devices with their screen-protector measurements and geometry. */
package com.quameto.stubs

import java.time.LocalDateTime
import org.json.JSONArray
import org.json.JSONObject

internal fun FenixBackendStub.cutterEndpoints() {
    val dispositivos = seed.getJSONObject("cutter").getJSONArray("dispositivos").objects().toMutableList()
    val medidas = seed.getJSONObject("cutter").getJSONArray("medidas").objects().toMutableList()

    fun item(dispositivo: JSONObject): JSONObject {
        val medida = medidas.firstOrNull { it.getLong("dispositivo_modelo_id") == dispositivo.getLong("id") && it.getBoolean("activo") }
        return JSONObject().put("dispositivo_modelo_id", dispositivo.getLong("id")).put("marca", dispositivo.getString("marca"))
            .put("modelo_comercial", dispositivo.getString("modelo_comercial")).put("modelo_tecnico", dispositivo.optString("modelo_tecnico"))
            .put("cutter_modelo_id", medida?.getLong("id") ?: JSONObject.NULL)
            .put("medidas_actualizadas", medida != null)
            .put("ancho_mm", medida?.getDouble("ancho_mm") ?: JSONObject.NULL)
            .put("alto_mm", medida?.getDouble("alto_mm") ?: JSONObject.NULL)
            .put("radio_mm", medida?.getDouble("radio_mm") ?: JSONObject.NULL)
            .put("geometria_actualizada", medida?.has("geometria") == true)
            .put("geometria", medida?.optJSONObject("geometria") ?: JSONObject.NULL)
            .put("actualizado_en", medida?.optString("actualizado_en").orEmpty())
    }
    fun admin(request: StubRequest) = request.user!!.getBoolean("is_admin")
    fun medidasValidas(body: JSONObject) = listOf("ancho_mm", "alto_mm").all { body.optDouble(it, 0.0) > 0 } && body.optDouble("radio_mm", -1.0) >= 0
    fun aplicar(medida: JSONObject, body: JSONObject) {
        listOf("ancho_mm", "alto_mm", "radio_mm").forEach { medida.put(it, body.getDouble(it)) }
        body.optJSONObject("geometria")?.let { medida.put("geometria", it) }
        medida.put("activo", true).put("actualizado_en", LocalDateTime.now().withNano(0).toString())
    }

    route("GET", "/api/cutter/modelos") { request ->
        okReply { put("can_manage", admin(request)).put("items", JSONArray(dispositivos.map(::item))) }
    }

    route("POST", "/api/cutter/dispositivos") { request ->
        if (!admin(request)) return@route errorReply(403, "Sin permiso para gestionar el catálogo Cutter.")
        val marca = request.json.optString("marca").trim()
        val comercial = request.json.optString("modelo_comercial").trim()
        if (marca.isBlank() || comercial.isBlank()) return@route errorReply(400, "Marca y modelo son obligatorios.")
        val dispositivo = dispositivos.firstOrNull { it.getString("marca").equals(marca, true) && it.getString("modelo_comercial").equals(comercial, true) }
            ?: JSONObject().put("id", (dispositivos.maxOfOrNull { it.getLong("id") } ?: 0) + 1).put("marca", marca)
                .put("modelo_comercial", comercial).put("modelo_tecnico", request.json.optString("modelo_tecnico")).also { dispositivos += it }
        okReply { put("item", item(dispositivo)) }
    }

    route("POST", "/api/cutter/modelos") { request ->
        val body = request.json
        val dispositivoId = body.optLong("dispositivo_modelo_id")
        when {
            !admin(request) -> errorReply(403, "Sin permiso para gestionar el catálogo Cutter.")
            dispositivos.none { it.getLong("id") == dispositivoId } -> errorReply(404, "Dispositivo maestro no encontrado.")
            !medidasValidas(body) -> errorReply(400, "Medidas inválidas.")
            else -> {
                val medida = medidas.firstOrNull { it.getLong("dispositivo_modelo_id") == dispositivoId }
                    ?: JSONObject().put("id", (medidas.maxOfOrNull { it.getLong("id") } ?: 0) + 1).put("dispositivo_modelo_id", dispositivoId).also { medidas += it }
                aplicar(medida, body)
                okReply("Medidas guardadas.") { put("item", item(dispositivos.first { it.getLong("id") == dispositivoId })) }
            }
        }
    }

    route("PUT", "/api/cutter/modelos/{id}") { request ->
        val medida = medidas.firstOrNull { it.getLong("id").toString() == request.pathParams["id"] } ?: return@route errorReply(404, "Medidas no encontradas.")
        when {
            !admin(request) -> errorReply(403, "Sin permiso para gestionar el catálogo Cutter.")
            !medidasValidas(request.json) -> errorReply(400, "Medidas inválidas.")
            else -> {
                aplicar(medida, request.json)
                okReply("Medidas actualizadas.")
            }
        }
    }

    route("DELETE", "/api/cutter/modelos/{id}") { request ->
        val medida = medidas.firstOrNull { it.getLong("id").toString() == request.pathParams["id"] } ?: return@route errorReply(404, "Medidas no encontradas.")
        if (!admin(request)) return@route errorReply(403, "Sin permiso para gestionar el catálogo Cutter.")
        medida.put("activo", false)
        okReply("Medidas desactivadas.")
    }
}
