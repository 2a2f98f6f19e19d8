/*
 * Talks to the FENIX 360 cutter catalog through FenixRepository and turns each reply into either a
 * CutterCatalogSync or a CutterCatalogMutation. sync fetches the remote models, caches them in
 * CutterLocalStore and merges them with local ones. When the call fails, sync merges the cached
 * list instead. save needs a master device id and creates the device when neither model has one,
 * then posts new measurements or puts updated ones. save and deleteMeasurements both rely on
 * mutation to map a call result to an ok flag and a message.
 */
package com.quameto.feature.cutter

import com.quameto.core.network.FenixCallResult
import com.quameto.core.network.FenixRepository
import org.json.JSONObject

internal class CutterCatalogRemote(private val repository: FenixRepository, private val store: CutterLocalStore) {
    suspend fun sync(): CutterCatalogSync = when (val result = repository.getJson("/api/cutter/modelos")) {
        is FenixCallResult.Success -> {
            val json = result.response.jsonObject
            val items = json?.optJSONArray("items")
            val remote = buildList {
                // Entries that are not JSON objects, or that fromRemoteJson turns into null, are
                // skipped; a missing items array gives an empty list.
                if (items != null) for (i in 0 until items.length()) items.optJSONObject(i)?.let { CutterModelData.fromRemoteJson(it) }?.let(::add)
            }
            // Saved before merging so that the Failure branch can later read this list back
            // through loadRemoteCache.
            store.saveRemoteCache(remote)
            // These counts can overlap, since a measured model may also count toward geometry, so
            // they need not add up to remote.size.
            val invalid = remote.count { !it.masterDataComplete }
            val measured = remote.count { it.canUseForCut }
            val pending = remote.count { it.masterDataComplete && !it.hasMeasurements }
            val geometry = remote.count { it.hasMeasurements && it.geometryUpdated }
            CutterCatalogSync(
                models = store.mergedModels(remote),
                online = true,
                canManage = json?.optBoolean("can_manage", false) == true,
                message = when {
                    remote.isEmpty() -> "FENIX 360 conectado. No hay dispositivos maestros activos."
                    invalid > 0 -> "$measured con medidas · $geometry con geometria · $pending pendientes · $invalid con datos maestros por revisar."
                    pending > 0 -> "$measured con medidas · $geometry con geometria · $pending pendientes de medidas."
                    else -> "$measured con medidas · $geometry con geometria guardada."
                }
            )
        }
        is FenixCallResult.Failure -> CutterCatalogSync(store.mergedModels(store.loadRemoteCache()), false, false, result.message.ifBlank { "Sin conexion con el catalogo maestro FENIX." })
    }

    suspend fun save(original: CutterModelData?, replacement: CutterModelData): CutterCatalogMutation {
        // A central model with incomplete brand or model data is refused before any network call.
        if (original?.isCentral == true && !original.masterDataComplete) return CutterCatalogMutation(false, "El dispositivo maestro tiene marca o modelo incompleto. Corrige primero sus datos en FENIX.")
        // The id is taken from the original, then from the replacement, and a master device is
        // created only when both lack one. Inside run, a failed creation or a missing id returns
        // from save early.
        val deviceId = original?.deviceModelId ?: replacement.deviceModelId ?: run {
            val created = createMasterDevice(replacement)
            if (!created.first) return CutterCatalogMutation(false, created.second)
            created.third ?: return CutterCatalogMutation(false, "FENIX no devolvio el ID del dispositivo creado.")
        }
        val payload = JSONObject()
            .put("dispositivo_modelo_id", deviceId)
            .put("ancho_mm", replacement.widthMm)
            .put("alto_mm", replacement.heightMm)
            .put("radio_mm", replacement.radiusMm)
        // Geometry is sent only when the replacement marks it as updated.
        if (replacement.geometryUpdated) payload.put("geometria", replacement.geometryJson())
        // POST is used when there is no original, no remote id or no saved measurements; otherwise
        // PUT updates the record at remoteId.
        return if (original?.remoteId == null || !original.hasMeasurements) mutation(repository.postJson("/api/cutter/modelos", payload), "Medidas Cutter guardadas en FENIX 360.")
        else mutation(repository.putJson("/api/cutter/modelos/${original.remoteId}", payload), "Medidas Cutter actualizadas en FENIX 360.")
    }

    suspend fun deleteMeasurements(model: CutterModelData): CutterCatalogMutation {
        // With no remote id, nothing is sent and a failed mutation is returned.
        val remoteId = model.remoteId ?: return CutterCatalogMutation(false, "Ese dispositivo no tiene medidas Cutter centrales que desactivar.")
        return mutation(repository.deleteJson("/api/cutter/modelos/$remoteId", JSONObject()), "Medidas Cutter desactivadas. El dispositivo maestro FENIX se conserva.")
    }

    private suspend fun createMasterDevice(model: CutterModelData): Triple<Boolean, String, Long?> {
        val payload = JSONObject()
            .put("marca", model.catalogBrand.trim())
            .put("modelo_comercial", model.catalogName.trim())
            .put("modelo_tecnico", model.technicalName?.trim().orEmpty())
        // On success, the id is read from item.dispositivo_modelo_id. A missing or non-positive id
        // becomes null, so save reports it as not returned.
        return when (val result = repository.postJson("/api/cutter/dispositivos", payload)) {
            is FenixCallResult.Success -> Triple(true, "Dispositivo maestro creado/reutilizado en FENIX.", result.response.jsonObject?.optJSONObject("item")?.optLong("dispositivo_modelo_id", 0)?.takeIf { it > 0 })
            is FenixCallResult.Failure -> Triple(false, result.message.ifBlank { "No se pudo crear el dispositivo maestro FENIX." }, null)
        }
    }

    private fun mutation(result: FenixCallResult, success: String): CutterCatalogMutation = when (result) {
        is FenixCallResult.Success -> CutterCatalogMutation(true, success)
        is FenixCallResult.Failure -> CutterCatalogMutation(false, result.message.ifBlank { "No se pudo guardar la configuracion Cutter en FENIX 360." })
    }
}
