package com.quameto.feature.copiadoras

/**
 * Lectura completa de los contadores de una Ricoh: total, copia (total, B/N, color) e impresión
 * (total, B/N, color). El [snapshot] empaqueta los contadores para guardar como lectura histórica.
 *
 * La lectura es consistente si `copyTotal == copyBw + copyColor`, `printTotal == printBw + printColor`
 * y `total >= copyTotal + printTotal`.
 */
data class RicohCounterReading(
    val ip: String,
    val model: String,
    val description: String,
    val serial: String?,
    val total: Long,
    val copyTotal: Long,
    val copyBw: Long,
    val copyColor: Long,
    val printTotal: Long,
    val printBw: Long,
    val printColor: Long,
) {
    /** Contadores B/N y color de copia e impresión más el total, listos para persistir como lectura histórica. */
    val snapshot: CounterSnapshot =
        CounterSnapshot(
            copyBw,
            printBw,
            copyColor,
            printColor,
            total,
        )

    /** true si copia, impresión y total son consistentes entre sí. */
    val internallyConsistent: Boolean
        get() = copyTotal == copyBw + copyColor && printTotal == printBw + printColor && total >= copyTotal + printTotal
}
