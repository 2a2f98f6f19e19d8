package com.quameto.feature.copiadoras

/**
 * Counter readings for a copier. Used both for the previous / current
 * readings and for the delta between them.
 */
data class CounterSnapshot(
    val copiaBn: Long = 0L,
    val impresionBn: Long = 0L,
    val copiaColor: Long = 0L,
    val impresionColor: Long = 0L,
    val totalMaquina: Long = 0L,
) {
    /**
     * totalMaquina is left out, so a snapshot with only totalMaquina set still counts as all zero.
     */
    val allZero: Boolean
        get() = copiaBn == 0L && impresionBn == 0L && copiaColor == 0L && impresionColor == 0L
}
