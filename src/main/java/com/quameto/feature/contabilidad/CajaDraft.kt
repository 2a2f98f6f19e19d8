/*
 * Immutable form state for one entry: only the transaction code and manual date are required, and
 * every other field defaults to empty text or null.
 */
package com.quameto.feature.contabilidad

internal data class CajaDraft(
    val transactionCode: String,
    val manualDate: String,
    val employee: CajaEmployee? = null,
    val thirdPartyQuery: String = "",
    val thirdParty: CajaThirdParty? = null,
    val accountQuery: String = "",
    val counterAccount: CajaAccount? = null,
    val amount: String = "",
    val concept: String = "",
    val reference: String = "",
    val observation: String = ""
)
