package com.quameto.feature.copiadoras

import com.quameto.core.network.FenixCallResult
import com.quameto.core.network.FenixRepository
import org.json.JSONArray
import org.json.JSONObject

private fun jsonBool(o: JSONObject, key: String): Boolean {
    val raw = o.opt(key)
    return when (raw) {
        is Boolean -> raw
        is Number -> raw.toInt() != 0
        is String -> raw == "1" || raw.equals("true", ignoreCase = true)
        else -> false
    }
}

private fun legacyAwareDeltaP02B3(
    current: CounterSnapshot?,
    previous: CounterSnapshot?
): CounterSnapshot? {
    // Without a non-zero previous reading there is no base to subtract from, so no delta is
    // produced.
    if (current == null || previous == null || previous.allZero) return null
    val bn = current.copiaBn - previous.copiaBn
    val printBn = current.impresionBn - previous.impresionBn
    // A counter that went backwards means the readings are not comparable, so no delta is
    // returned.
    if (bn < 0 || printBn < 0) return null

    // Lecturas anteriores sin impresion color: el color combinado quedo guardado en copiaColor.
    val possibleLegacyMerge =
        previous.impresionColor == 0L &&
            current.impresionColor > 0L &&
            previous.copiaColor > current.copiaColor &&
            previous.copiaColor <= (current.copiaColor + current.impresionColor)

    // A legacy delta reports all colour under copiaColor and 0 for impresionColor, so it is priced
    // at the copy-colour rate.
    return if (possibleLegacyMerge) {
        val colorDelta = (current.copiaColor + current.impresionColor - previous.copiaColor)
        if (colorDelta < 0) null else CounterSnapshot(bn, printBn, colorDelta, 0L)
    } else {
        val copyColor = current.copiaColor - previous.copiaColor
        val printColor = current.impresionColor - previous.impresionColor
        if (copyColor < 0 || printColor < 0) null else CounterSnapshot(bn, printBn, copyColor, printColor)
    }
}


/**
 * When the normal delta exists, state.estimatedSale is reused as is; otherwise the fallback delta
 * is priced with the configured rates.
 */
private fun estimatedSaleP02B3(
    state: CopierLiveState,
    delta: CounterSnapshot,
    normalDeltaWasValid: Boolean
): Double =
    if (normalDeltaWasValid) {
        state.estimatedSale
    } else {
        val config = state.config
        (delta.copiaBn * config.tarifaCopiaBn) +
            (delta.impresionBn * config.tarifaImpresionBn) +
            (delta.copiaColor * config.tarifaCopiaColor) +
            (delta.impresionColor * config.tarifaImpresionColor)
    }

private fun grossForStateP03(state: CopierLiveState): Double {
    val current = state.current ?: return 0.0
    val previous = state.previous

    if (previous == null || previous.allZero) {
        return 0.0
    }

    val normalDelta = state.delta
    val effectiveDelta = normalDelta ?: legacyAwareDeltaP02B3(current, previous) ?: return 0.0

    return estimatedSaleP02B3(state, effectiveDelta, normalDelta != null)
}

internal fun buildClosePayloadP03(
    states: List<CopierLiveState>,
    discounts: Map<Int, Double>,
    observations: Map<Int, String>,
    fecha: String
): JSONObject {
    if (fecha.isBlank()) throw IllegalArgumentException("Fecha de cierre invalida.")
    if (states.isEmpty()) throw IllegalArgumentException("No hay copiadoras activas para cerrar.")

    val registros = JSONArray()

    // Any copier without a usable reading or base aborts the whole payload, so no partial close is
    // built.
    states.forEach { state ->
        val current = state.current
            ?: throw IllegalStateException("${state.config.nombre}: no hay lectura SNMP actual.")

        val previous = state.previous
            ?: throw IllegalStateException("${state.config.nombre}: no existe contador anterior en FENIX.")

        if (previous.allZero) {
            throw IllegalStateException(
                "${state.config.nombre}: FENIX no tiene una base historica valida. No se cerrara automaticamente."
            )
        }

        val normalDelta = state.delta

        val effectiveDelta = normalDelta ?: legacyAwareDeltaP02B3(
            current = current,
            previous = previous
        ) ?: throw IllegalStateException(
            "${state.config.nombre}: los contadores no son comparables."
        )

        val gross = estimatedSaleP02B3(
            state = state,
            delta = effectiveDelta,
            normalDeltaWasValid = normalDelta != null
        )

        val discount = discounts[state.config.id] ?: 0.0

        // Written negated so that a NaN discount also fails.
        if (!(discount >= 0.0)) {
            throw IllegalArgumentException("${state.config.nombre}: descuento invalido.")
        }

        // The 0.001 margin absorbs floating-point rounding when the discount equals the gross.
        if (!(discount <= gross + 0.001)) {
            throw IllegalArgumentException("${state.config.nombre}: el descuento no puede superar el valor producido.")
        }

        val copiaBn = if (state.config.tieneCopiaBn) current.copiaBn else 0L
        val impresionBn = if (state.config.tieneImpresionBn) current.impresionBn else 0L

        // Without impresion color support, both colour counters are sent merged as copia_color,
        // matching the legacy storage rule.
        val copiaColor = when {
            !state.config.tieneCopiaColor -> 0L
            !state.config.tieneImpresionColor -> current.copiaColor + current.impresionColor
            else -> current.copiaColor
        }

        val impresionColor = if (state.config.tieneImpresionColor) current.impresionColor else 0L

        // Not negative even inside the margin allowed above.
        val net = (gross - discount).coerceAtLeast(0.0)

        registros.put(
            JSONObject()
                .put("copiadora_id", state.config.id)
                .put("copia_bn", copiaBn)
                .put("impresion_bn", impresionBn)
                .put("copia_color", copiaColor)
                .put("impresion_color", impresionColor)
                .put("descuento_total", discount)
                .put("valor_cobrado", net)
                .put("observacion", observations[state.config.id].orEmpty().trim())
        )
    }

    return JSONObject()
        .put("fecha", fecha)
        .put("registros", registros)
}
internal suspend fun loadLastCounter(
    repository: FenixRepository,
    copierId: Int
): CounterSnapshot? =
    when (val result = repository.getJson("/copiadoras/$copierId/ultimo-contador")) {
        is FenixCallResult.Failure -> null
        is FenixCallResult.Success -> {
            // Falls back to parsing the raw body; an unparsable body gives null, the same as a
            // failed call.
            val payload = result.response.jsonObject ?: runCatching { JSONObject(result.response.raw) }.getOrNull()
            payload?.let {
                // Missing fields read as 0, which can produce an allZero snapshot.
                CounterSnapshot(
                    copiaBn = it.optLong("copia_bn"),
                    impresionBn = it.optLong("impresion_bn"),
                    copiaColor = it.optLong("copia_color"),
                    impresionColor = it.optLong("impresion_color")
                )
            }
        }
    }

/**
 * Keys are scoped by branch, or "sesion" when there is none, and use the serial number, or the id
 * when the serial is null or blank.
 */
internal fun ipKey(config: CopierConfig, sucursalId: Long?): String =
    "ip_${sucursalId ?: "sesion"}_${config.serie?.takeIf { it.isNotBlank() } ?: config.id}"

/**
 * Same key without the branch scope.
 */
internal fun legacyIpKey(config: CopierConfig): String =
    "ip_${config.serie?.takeIf { it.isNotBlank() } ?: config.id}"
