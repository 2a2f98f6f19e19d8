/*
 * Describes one cutter model, built either from a pipe-delimited local record or from a remote
 * JSON object whose fields carry Spanish keys. Derived properties apply the Redmi-to-Xiaomi
 * catalog naming, decide whether the measurements are usable for a cut, and produce keys for
 * deduplication. Local records carry only brand, name and three dimensions. Remote objects add
 * ids, readiness flags and cutout geometry, which is parsed through CutterCutoutData.
 */
package com.quameto.feature.cutter

import org.json.JSONArray
import org.json.JSONObject

internal data class CutterModelData(
    val brand: String,
    val name: String,
    val widthMm: Double,
    val heightMm: Double,
    val radiusMm: Double,
    val technicalName: String? = null,
    val remoteId: Long? = null,
    val deviceModelId: Long? = null,
    val source: CutterModelSource = CutterModelSource.LOCAL,
    val measurementsReady: Boolean = true,
    val masterDataComplete: Boolean = true,
    val updatedAt: String? = null,
    val geometryUpdated: Boolean = false,
    val cutouts: List<CutterCutoutData> = emptyList(),
) {
    // Redmi models are listed under the Xiaomi catalog brand.
    val catalogBrand: String
        get() = if (brand.equals("REDMI", ignoreCase = true)) "XIAOMI" else brand

    /**
     * The name gains a "REDMI " prefix only when it lacks one, so brand "Redmi" with name "Note
     * 12" gives "REDMI Note 12" and displayName "XIAOMI REDMI Note 12".
     */
    val catalogName: String
        get() = if (
            brand.equals("REDMI", ignoreCase = true) &&
            !name.lowercase().startsWith("redmi")
        ) "REDMI $name" else name

    val displayName: String
        get() = listOf(catalogBrand, catalogName)
            .filter { it.isNotBlank() }
            .joinToString(" ")

    /**
     * Both conditions are needed, so a FENIX360 model without a device id counts as neither
     * central nor remote.
     */
    val isCentral: Boolean
        get() = source == CutterModelSource.FENIX360 && deviceModelId != null

    val isRemote: Boolean
        get() = isCentral

    /**
     * Local models need only a positive width and height and a non-negative radius. Remote models
     * also need measurementsReady and a remoteId, and fromRemoteJson stores 0.0 for absent
     * dimensions, which fails this check.
     */
    val hasMeasurements: Boolean
        get() = if (source == CutterModelSource.LOCAL) {
            widthMm > 0.0 && heightMm > 0.0 && radiusMm >= 0.0
        } else {
            measurementsReady &&
                remoteId != null &&
                widthMm > 0.0 &&
                heightMm > 0.0 &&
                radiusMm >= 0.0
        }

    val canUseForCut: Boolean
        get() = masterDataComplete && hasMeasurements

    val hasInternalCutouts: Boolean
        get() = geometryUpdated && cutouts.isNotEmpty()

    /**
     * The device id wins over the remote id. Local models fall back to their whole record, so two
     * local entries with equal sanitized brand, name and dimensions share a key.
     */
    val stableKey: String
        get() = when {
            deviceModelId != null -> "device:$deviceModelId"
            remoteId != null -> "remote:$remoteId"
            else -> "local:${toRecord()}"
        }

    /**
     * A blank query matches every model. Matching is a case-insensitive substring test, and
     * dimensions are searchable only when hasMeasurements is true.
     */
    fun matches(query: String): Boolean {
        val needle = query.trim().lowercase()
        if (needle.isBlank()) return true
        val haystack = buildString {
            append(brand).append(' ')
            append(name).append(' ')
            append(catalogBrand).append(' ')
            append(catalogName).append(' ')
            append(technicalName.orEmpty()).append(' ')
            if (hasMeasurements) {
                append(formatMm(widthMm)).append(' ')
                append(formatMm(heightMm))
            }
        }.lowercase()
        return haystack.contains(needle)
    }

    /**
     * Five fields joined by pipes. Pipes inside brand or name become spaces, so fromRecord's split
     * keeps the fields aligned.
     */
    fun toRecord(): String {
        return listOf(
            sanitize(brand),
            sanitize(name),
            formatMm(widthMm),
            formatMm(heightMm),
            formatMm(radiusMm),
        ).joinToString("|")
    }

    fun geometryJson(): JSONObject = JSONObject()
        .put("version", 1)
        .put("cutouts", JSONArray().apply {
            cutouts.forEach { put(it.toJson()) }
        })

    /**
     * A model with incomplete master data and a device id is keyed by that id. Otherwise the key
     * is the lowercased catalog brand and name, e.g. "xiaomi|redmi note 12".
     */
    fun identityKey(): String =
        if (!masterDataComplete && deviceModelId != null) "device:$deviceModelId"
        else "${catalogBrand.trim().lowercase()}|${catalogName.trim().lowercase()}"

    companion object {
        /**
         * Returns null for a blank record, fewer than five fields, or any dimension that fails to
         * parse, since runCatching swallows the parse exception. With limit 5, extra pipes stay in
         * the radius field and make it fail to parse.
         */
        fun fromRecord(record: String?): CutterModelData? {
            if (record.isNullOrBlank()) return null
            val parts = record.split("|", limit = 5)
            if (parts.size < 5) return null
            return runCatching {
                CutterModelData(
                    brand = parts[0].trim(),
                    name = parts[1].trim(),
                    widthMm = parts[2].toDouble(),
                    heightMm = parts[3].toDouble(),
                    radiusMm = parts[4].toDouble(),
                    source = CutterModelSource.LOCAL,
                    measurementsReady = true,
                )
            }.getOrNull()
        }

        fun fromRemoteJson(json: JSONObject): CutterModelData? {
            // Objects without a positive device model id are rejected.
            val deviceId = json.optLong("dispositivo_modelo_id", 0L)
                .takeIf { it > 0L }
                ?: return null
            // Falls back to "id" and becomes null when neither id is positive.
            val cutterId = json.optLong("cutter_modelo_id", 0L)
                .takeIf { it > 0L }
                ?: json.optLong("id", 0L)
                    .takeIf { it > 0L }
            val brand = json.optString("marca").trim()
                .takeIf { !isMissingMasterValue(it) }.orEmpty()
            val commercialName = json.optString("modelo_comercial").trim()
                .takeIf { !isMissingMasterValue(it) }.orEmpty()
            val technicalName = json.optString("modelo_tecnico").trim()
                .takeIf { !isMissingMasterValue(it) }
            // When the flag is absent, master data counts as complete only if both brand and
            // commercial name survived the placeholder filter.
            val masterDataComplete = json.optBoolean(
                "datos_maestros_completos",
                brand.isNotBlank() && commercialName.isNotBlank()
            )
            // Blank brand or name gets a placeholder label. measurementsReady defaults to whether
            // a cutter id was found.
            return CutterModelData(
                brand = brand.ifBlank { "MARCA SIN INFORMAR" },
                name = commercialName.ifBlank { "MODELO SIN INFORMAR" },
                widthMm = json.nullableDouble("ancho_mm") ?: 0.0,
                heightMm = json.nullableDouble("alto_mm") ?: 0.0,
                radiusMm = json.nullableDouble("radio_mm") ?: 0.0,
                technicalName = technicalName,
                remoteId = cutterId,
                deviceModelId = deviceId,
                source = CutterModelSource.FENIX360,
                measurementsReady = json.optBoolean(
                    "medidas_actualizadas",
                    cutterId != null
                ),
                masterDataComplete = masterDataComplete,
                updatedAt = json.optString("actualizado_en").takeIf { it.isNotBlank() },
                geometryUpdated = json.optBoolean("geometria_actualizada", false),
                cutouts = parseCutouts(json.optJSONObject("geometria")),
            )
        }

        /**
         * Entries that are not objects, or that CutterCutoutData.fromJson turns into null, are
         * skipped without failing the whole list.
         */
        private fun parseCutouts(geometry: JSONObject?): List<CutterCutoutData> {
            if (geometry == null) return emptyList()
            val array = geometry.optJSONArray("cutouts") ?: return emptyList()
            val list = mutableListOf<CutterCutoutData>()
            for (index in 0 until array.length()) {
                array.optJSONObject(index)
                    ?.let { CutterCutoutData.fromJson(it) }
                    ?.let(list::add)
            }
            return list
        }

        /**
         * Treats blank text and the literal placeholders null, none, n/a and -- as missing,
         * ignoring case.
         */
        private fun isMissingMasterValue(value: String): Boolean {
            val normalized = value.trim().lowercase()
            return normalized.isBlank() ||
                normalized == "null" ||
                normalized == "none" ||
                normalized == "n/a" ||
                normalized == "--"
        }

        /**
         * Missing keys, JSON null, non-numeric values (read as NaN) and infinities all become
         * null.
         */
        private fun JSONObject.nullableDouble(key: String): Double? {
            if (!has(key) || isNull(key)) return null
            val value = optDouble(key, Double.NaN)
            return value.takeIf { it.isFinite() }
        }

        private fun sanitize(value: String): String = value.replace("|", " ").trim()
    }
}
