/*
 * Stores cutter models and the cutting sheet size on the device, using three private
 * SharedPreferences files. Local models are kept as a set of record strings. The remote catalogue
 * is cached as one JSON array. mergedModels joins the two, letting remote entries win wherever
 * identity keys match. Every list returned is sorted by brand, name and technical name, ignoring
 * case, and every write is applied asynchronously.
 */
package com.quameto.feature.cutter

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

internal class CutterLocalStore(context: Context) {
    private val appContext = context.applicationContext
    /**
     * Local models live under the "models" key as a string set, one toRecord string per model.
     */
    private val modelPrefs = appContext.getSharedPreferences("fenix_plotter_models", Context.MODE_PRIVATE)
    private val settingsPrefs = appContext.getSharedPreferences("fenix_cutter_settings", Context.MODE_PRIVATE)
    private val remotePrefs = appContext.getSharedPreferences("fenix_cutter_remote_cache", Context.MODE_PRIVATE)

    fun loadModels(): List<CutterModelData> =
        modelPrefs.getStringSet("models", emptySet())
            .orEmpty()
            .mapNotNull(CutterModelData::fromRecord)
            .sortedWith(modelComparator())

    /**
     * Returns an empty list when nothing is cached or when the JSON cannot be parsed. Array items
     * that are not objects, and objects that fromRemoteJson rejects, are skipped.
     */
    fun loadRemoteCache(): List<CutterModelData> {
        val raw = remotePrefs.getString("models_json", null).orEmpty()
        if (raw.isBlank()) return emptyList()
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    array.optJSONObject(index)?.let { json ->
                        CutterModelData.fromRemoteJson(json)?.let(::add)
                    }
                }
            }.sortedWith(modelComparator())
        }.getOrDefault(emptyList())
    }

    /**
     * Each call overwrites the whole cache. Measurement and geometry fields are written as JSON
     * null when their flags are false.
     */
    fun saveRemoteCache(models: List<CutterModelData>) {
        val array = JSONArray()
        // Solo los modelos centrales se guardan en la caché remota.
        models.filter { it.isCentral }.forEach { model ->
            array.put(
                JSONObject()
                    .put("id", model.remoteId ?: JSONObject.NULL)
                    .put("cutter_modelo_id", model.remoteId ?: JSONObject.NULL)
                    .put("dispositivo_modelo_id", model.deviceModelId)
                    .put("marca", model.brand)
                    .put("modelo_comercial", model.name)
                    .put("modelo_tecnico", model.technicalName ?: JSONObject.NULL)
                    .put("medidas_actualizadas", model.hasMeasurements)
                    .put("datos_maestros_completos", model.masterDataComplete)
                    .put("geometria_actualizada", model.geometryUpdated)
                    .put("geometria", if (model.geometryUpdated) model.geometryJson() else JSONObject.NULL)
                    .put("ancho_mm", if (model.hasMeasurements) model.widthMm else JSONObject.NULL)
                    .put("alto_mm", if (model.hasMeasurements) model.heightMm else JSONObject.NULL)
                    .put("radio_mm", if (model.hasMeasurements) model.radiusMm else JSONObject.NULL)
                    .put("actualizado_en", model.updatedAt.orEmpty()),
            )
        }
        remotePrefs.edit()
            .putString("models_json", array.toString())
            .putLong("cached_at", System.currentTimeMillis())
            .apply()
    }

    /**
     * By default this rereads the cache on every call. Example: remote keys {A, B} and local keys
     * {B, C} give A and B from remote plus C as legacy.
     */
    fun mergedModels(remote: List<CutterModelData> = loadRemoteCache()): List<CutterModelData> {
        val remoteKeys = remote.map(CutterModelData::identityKey).toHashSet()
        // Los modelos locales que no están en la lista remota se conservan como legado.
        val legacy = loadModels().filterNot { it.identityKey() in remoteKeys }
        return (remote + legacy).sortedWith(modelComparator())
    }

    /**
     * Drops any stored model with the same brand and name, ignoring case, so "Acme X1" replaces
     * "acme x1". Stored records that fromRecord cannot parse are also lost when the set is
     * rewritten.
     */
    fun saveModel(model: CutterModelData) {
        val current = modelPrefs.getStringSet("models", emptySet())
            .orEmpty()
            .mapNotNull(CutterModelData::fromRecord)
            .filterNot { it.brand.equals(model.brand, true) && it.name.equals(model.name, true) }
            .map(CutterModelData::toRecord)
            .toMutableSet()
        current += model.toRecord()
        modelPrefs.edit().putStringSet("models", current).apply()
    }

    /**
     * Removes the entry whose record equals the original, plus any entry whose brand and name
     * clash with the replacement. This keeps a rename from leaving a duplicate.
     */
    fun replaceModel(original: CutterModelData, replacement: CutterModelData) {
        val current = modelPrefs.getStringSet("models", emptySet())
            .orEmpty()
            .mapNotNull(CutterModelData::fromRecord)
            .filterNot { it.toRecord() == original.toRecord() || (it.brand.equals(replacement.brand, true) && it.name.equals(replacement.name, true)) }
            .map(CutterModelData::toRecord)
            .toMutableSet()
        current += replacement.toRecord()
        modelPrefs.edit().putStringSet("models", current).apply()
    }

    /**
     * Matches only on the exact record string. Unlike the save paths, unparseable records are
     * kept.
     */
    fun deleteModel(model: CutterModelData) {
        val current = modelPrefs.getStringSet("models", emptySet())
            .orEmpty()
            .filterNot { it == model.toRecord() }
            .toSet()
        modelPrefs.edit().putStringSet("models", current).apply()
    }

    /**
     * Doubles are stored as raw long bits so the exact value round-trips. Defaults are 120 × 183
     * mm.
     */
    fun loadSheetSize(): CutterSheetSize = CutterSheetSize(
        widthMm = Double.fromBits(settingsPrefs.getLong("sheet_width_bits", 120.0.toBits())),
        heightMm = Double.fromBits(settingsPrefs.getLong("sheet_height_bits", 183.0.toBits())),
    )

    fun saveSheetSize(widthMm: Double, heightMm: Double) {
        settingsPrefs.edit()
            .putLong("sheet_width_bits", widthMm.toRawBits())
            .putLong("sheet_height_bits", heightMm.toRawBits())
            .apply()
    }

    /**
     * Lowercasing with Locale.ROOT keeps the order the same on every device locale.
     */
    private fun modelComparator() =
        compareBy<CutterModelData> { it.catalogBrand.lowercase(Locale.ROOT) }
            .thenBy { it.catalogName.lowercase(Locale.ROOT) }
            .thenBy { it.technicalName.orEmpty().lowercase(Locale.ROOT) }
}

/**
 * Always uses a dot and two decimals, so 12.5 becomes "12.50" whatever the device locale.
 */
fun formatMm(value: Double): String = String.format(Locale.US, "%.2f", value)

/**
 * Accepts a comma as the decimal mark, so " 3,5 " gives 3.5. Non-numeric text throws
 * NumberFormatException.
 */
fun parseMm(value: String): Double =
    value.trim().replace(',', '.').toDouble()
