package com.quameto.feature.copiadoras

import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

var states by mutableStateOf(emptyList<CopierLiveState>())

var discountsP03 by mutableStateOf(emptyMap<Int, Double>())

var observationsP03 by mutableStateOf(emptyMap<Int, String>())

var loading by mutableStateOf(true)

var error by mutableStateOf("")

private var statusText by mutableStateOf("")

private var discountDialogCopierIdP03 by mutableStateOf<Int?>(null)

var discountDraftP03 by mutableStateOf("")

var observationDraftP03 by mutableStateOf("")

private var discountErrorP03 by mutableStateOf("")

private var showCloseDialogP03 by mutableStateOf(false)

var closingP03 by mutableStateOf(false)

private var actionMessageP03 by mutableStateOf("")

fun printerBrand(config: CopierConfig): String? {
    return when {
        config.nombre.contains("EPSON", true) || config.modelo.contains("L4260", true) -> "EPSON"
        // Model "MP " keeps its trailing space, so only names with a separator after MP match;
        // matching ignores case.
        config.nombre.contains("RICOH", true) || config.modelo.contains("C4503", true) || config.modelo.contains("MP ", true) -> "RICOH"
        else -> null
    }
}

suspend fun readState(
    preferences: SharedPreferences,
    sucursalId: Long?,
    state: CopierLiveState,
    ipOverride: String? = null,
): CopierLiveState = try {
    // Only EPSON and RICOH have counter readers; any other config returns offline without touching
    // the network.
    val brand = printerBrand(state.config)
        ?: return state.copy(online = false, loading = false, error = "Marca/modelo sin perfil SNMP en FENIX.")
    val expectedSerial = state.config.serie?.trim().orEmpty()
    val reading = when (brand) {
        "EPSON" -> SnmpV2Client.readEpsonCounters(ipOverride)
        else -> SnmpV2Client.readRicohCounters(ipOverride).let {
            PrinterCounterReading(ipOverride, "RICOH", it.model, it.description, it.serial, it.snapshot, it.internallyConsistent)
        }
    }
    // A serial mismatch means the IP answers but belongs to another machine, so the reading is
    // rejected as offline and the IP is not saved.
    if (expectedSerial.isNotBlank() && !reading.serial.isNullOrBlank() && !reading.serial.trim().equals(expectedSerial, true)) {
        return state.copy(online = false, host = ipOverride, model = reading.model, printerSerial = reading.serial, loading = false,
            error = "La IP $ipOverride responde por SNMP, pero su serial ${reading.serial} no coincide con FENIX ($expectedSerial).")
    }
    // When a serial is configured, an unreadable serial also blocks acceptance; with no configured
    // serial, any responding device is accepted.
    if (expectedSerial.isNotBlank() && reading.serial.isNullOrBlank()) {
        return state.copy(online = false, host = ipOverride, model = reading.model, loading = false,
            error = "La impresora responde por SNMP, pero no permitió validar su serial contra FENIX.")
    }
    // The IP is persisted only after the serial checks pass, so a wrong device never becomes the
    // remembered address.
    preferences.edit().putString(ipKey(state.config, sucursalId), ipOverride).apply()
    state.copy(
        online = true,
        host = ipOverride,
        model = reading.model.ifBlank { state.config.modelo },
        printerSerial = reading.serial,
        snapshot = reading.snapshot,
        loading = false,
        error = if (reading.internallyConsistent) null else "Advertencia: los contadores SNMP no cierran exactamente con el total de máquina.",
    )
} catch (e: Exception) {
    // Any exception, including a timeout, becomes an offline state whose error text names the IP
    // queried.
    state.copy(online = false, host = ipOverride, loading = false, error = "SNMP ${ipOverride}: ${e.message ?: e.javaClass.simpleName}")
}
