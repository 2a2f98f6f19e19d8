package com.quameto.feature.copiadoras

data class CopierLiveState(
    val config: CopierConfig,
    val ip: String? = null,
    val online: Boolean = false,
    val detectedModel: String? = null,
    val detectedSerial: String? = null,
    val previous: CounterSnapshot? = null,
    val current: CounterSnapshot? = null,
    val reading: Boolean = false,
    val error: String? = null,
) {
    /**
     * Delta = current - previous, per channel. Channels the copier is not
     * configured for count as zero.
     *
     * If any enabled channel has current < previous (the copier's counters
     * were reset), the delta is suppressed entirely and null is returned.
     */
    val delta: CounterSnapshot?
        get() {
            // No delta until both readings exist, e.g. right after the first read.
            val prev = previous ?: return null
            val cur = current ?: return null

            // Returns 0 for a disabled channel even if its counter went backwards, so a reset
            // there never suppresses the whole delta.
            fun deltaOf(enabled: Boolean, current: Long, previous: Long): Long? =
                if (!enabled) 0L
                else if (current < previous) null   // counter reset detected → can't trust the delta
                else current - previous

            // A null from any enabled channel aborts the whole delta; partial deltas are never
            // returned.
            val dCopiaBn = deltaOf(config.tieneCopiaBn, cur.copiaBn, prev.copiaBn) ?: return null
            val dImpBn = deltaOf(config.tieneImpresionBn, cur.impresionBn, prev.impresionBn) ?: return null
            val dCopiaColor = deltaOf(config.tieneCopiaColor, cur.copiaColor, prev.copiaColor) ?: return null
            val dImpColor = deltaOf(config.tieneImpresionColor, cur.impresionColor, prev.impresionColor) ?: return null
            return CounterSnapshot(
                copiaBn = dCopiaBn,
                impresionBn = dImpBn,
                copiaColor = dCopiaColor,
                impresionColor = dImpColor,
                totalMaquina = dCopiaBn + dImpBn + dCopiaColor + dImpColor,
            )
        }

    val estimatedSale: Double
        get() {
            // A missing or suppressed delta yields 0.0. Example: 120 B/N copies at 0.5 plus 10
            // color prints at 3.0 gives 90.0.
            val delta = delta ?: return 0.0
            return delta.copiaBn * config.tarifaCopiaBn +
                delta.impresionBn * config.tarifaImpresionBn +
                delta.copiaColor * config.tarifaCopiaColor +
                delta.impresionColor * config.tarifaImpresionColor
        }

    /**
     * Channels where the current counter is above zero but the FENIX web
     * config says the copier doesn't do that type of job. Surfaced as
     * warnings for the user.
     */
    val configWarnings: List<String>
        get() {
            val cur = current ?: return emptyList()
            return buildList {
                if (!config.tieneCopiaBn && cur.copiaBn > 0)
                    add("SNMP detecta copia B/N (${cur.copiaBn}), pero FENIX web la tiene desactivada para esta copiadora.")
                if (!config.tieneImpresionColor && cur.impresionColor > 0)
                    add("SNMP detecta impresión color (${cur.impresionColor}), pero FENIX web la tiene desactivada para esta copiadora.")
                if (!config.tieneCopiaColor && cur.copiaColor > 0)
                    add("SNMP detecta copia color (${cur.copiaColor}), pero FENIX web la tiene desactivada para esta copiadora.")
                if (!config.tieneImpresionBn && cur.impresionBn > 0)
                    add("SNMP detecta impresión B/N (${cur.impresionBn}), pero FENIX web la tiene desactivada para esta copiadora.")
            }
        }
}
