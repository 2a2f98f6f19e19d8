/*
 * Builds a global copier report from the current copier states, discounts and observations, posts
 * it, and reports the outcome through shared Compose state. A successful post clears the discounts
 * and observations and then calls loadAndReadAutomatically with false as its last argument. A
 * failure result or any thrown exception sets the error text instead. The finally block always
 * resets closing to false, whichever way the call ends.
 */
package com.quameto.feature.copiadoras

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.quameto.core.network.FenixCallResult
import com.quameto.core.network.FenixRepository
import kotlinx.coroutines.CoroutineScope

internal class CloseDayAction(
    private val today: String?,
    private val repository: FenixRepository,
    private val states: MutableState<List<CopierLiveState>>,
    private val discounts: MutableState<Map<Int, Double>>,
    private val observations: MutableState<Map<Int, String>>,
    private val error: MutableState<String?>,
    private val actionMessage: MutableState<String?>,
    private val sucursalId: Long?,
    private val loading: MutableState<Boolean>,
    private val statusText: MutableState<String>,
    private val prefs: SharedPreferences,
    private val closing: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // If today is null, today!! throws. The catch below turns that into an error message,
            // using e.message or the fallback text.
            val payload = buildClosePayload(
                states.value,
                discounts.value,
                observations.value,
                today!!
            )

            when (val result = repository.postJson("/copiadoras/registrar-reporte-global", payload)) {
                is FenixCallResult.Failure -> {
                    error.value = result.message
                }

                is FenixCallResult.Success -> {
                    actionMessage.value =
                        result.response.message ?: "Cierre de impresoras registrado correctamente."

                    // Discounts and observations are cleared only after the server accepted the
                    // payload, so a failed post keeps the user's entries for a retry.
                    discounts.value = emptyMap()
                    observations.value = emptyMap()

                    loadAndReadAutomatically(
                        repository,
                        sucursalId,
                        loading,
                        error,
                        statusText,
                        states,
                        prefs,
                        false
                    )
                }
            }
        } catch (e: Exception) {
            error.value = e.message ?: "No se pudo registrar el cierre de impresoras."
        } finally {
            closing.value = false
        }
    }
}
