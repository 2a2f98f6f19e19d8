/*
 * Describes one cutout by its shape, center and size in millimetres, and converts it to and from a
 * JSON object with snake_case keys.
 */
package com.quameto.feature.cutter

import java.util.Locale
import org.json.JSONObject

internal data class CutterCutoutData(
    val id: String,
    val type: String,
    val shape: CutterCutoutShape,
    val centerXmm: Double,
    val centerYmm: Double,
    val widthMm: Double,
    val heightMm: Double,
    val radiusMm: Double = 0.0,
) {
    /**
     * The shape is written as its lowercase enum name, which matches the strings fromJson accepts,
     * so a round trip keeps the shape.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("type", type)
        .put("shape", shape.name.lowercase(Locale.ROOT))
        .put("x_mm", centerXmm)
        .put("y_mm", centerYmm)
        .put("width_mm", widthMm)
        .put("height_mm", heightMm)
        .put("radius_mm", radiusMm)

    companion object {
        // Returns null when the id is blank, the shape is unknown, or x, y, width or height is
        // missing or not finite; a missing radius becomes 0.0.
        fun fromJson(json: JSONObject): CutterCutoutData? {
            val id = json.optString("id").trim().ifBlank { return null }
            // A missing or blank type falls back to camera_front.
            val type = json.optString("type", "camera_front").trim().ifBlank { "camera_front" }
            // Trimming and lowercasing first means " Circle " still maps to CIRCLE.
            val shape = when (json.optString("shape").trim().lowercase(Locale.ROOT)) {
                "circle" -> CutterCutoutShape.CIRCLE
                "pill" -> CutterCutoutShape.PILL
                "rounded_rect" -> CutterCutoutShape.ROUNDED_RECT
                else -> return null
            }
            return CutterCutoutData(
                id = id,
                type = type,
                shape = shape,
                centerXmm = json.nullableDouble("x_mm") ?: return null,
                centerYmm = json.nullableDouble("y_mm") ?: return null,
                widthMm = json.nullableDouble("width_mm") ?: return null,
                heightMm = json.nullableDouble("height_mm") ?: return null,
                radiusMm = json.nullableDouble("radius_mm") ?: 0.0,
            )
        }

        private fun JSONObject.nullableDouble(key: String): Double? {
            if (!has(key) || isNull(key)) {
                return null
            }
            // A value that optDouble cannot read as a number yields NaN, which the finite check
            // turns into null, as it does infinities.
            return optDouble(key, Double.NaN).takeIf { it.isFinite() }
        }
    }
}
