/*
 * Wraps a call to loadContext in an object of the suspend (CoroutineScope) -> Unit function type,
 * so the reload can be passed to any caller that takes such a block. It holds the repository and
 * five Compose state holders that it shares with its creator.
 */
package com.quameto.feature.inventario.compras

import androidx.compose.runtime.MutableState

import com.quameto.core.network.FenixRepository

import kotlinx.coroutines.CoroutineScope

// Coroutine body that (re)loads the purchase context.
internal class LoadPurchaseContextAction(
    private val repository: FenixRepository,
    private val loadingContext: MutableState<Boolean>,
    private val contextError: MutableState<String?>,
    private val session: MutableState<PurchaseSession>,
    private val selectedBranchId: MutableState<Long?>,
    private val branches: MutableState<List<PurchaseBranch>>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is ignored. Every run passes the same captured holders by name, so
     * repeated runs read and write the same state objects.
     */
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        loadContext(
            repository = repository,
            loadingContext = loadingContext,
            contextError = contextError,
            session = session,
            selectedBranchId = selectedBranchId,
            branches = branches,
        )
    }
}
