package com.quameto.feature.inventario.compras

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

import com.quameto.core.network.FenixRepository

import java.time.LocalDate

// Recomposition callback that re-runs the content with the captured arguments.
class ComprasScreenLambda8(
    val repository: FenixRepository,
    val session: PurchaseSession,
    val lines: List<PurchaseLine>,
    val selectedBranchId: Long?,
    val onBranchSelected: (Long?) -> Unit,
    val date: LocalDate,
    val isAdmin: Boolean,
    val query: String,
    val onDismiss: () -> Unit,
    val onStepChange: (PurchaseStep) -> Unit,
    val step: PurchaseStep,
    val onAccountSelected: (Long?) -> Unit,
    val onQueryChange: (String) -> Unit,
    val modifier: Modifier,
    val changed: Int,
    val changed1: Int,
    val changed2: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Handed to the composer so it can rebuild this content on recomposition. All arguments are
     * the values captured when the callback was made, so a rerun shows those values and not newer
     * ones.
     */
    override fun invoke(p1: Composer, p2: Int) {
        // The changed, changed1 and changed2 masks are passed through unchanged, and p1 and p2
        // come from the composer making this call.
        ComprasScreenContent(
            repository,
            session,
            lines,
            selectedBranchId,
            onBranchSelected,
            date,
            isAdmin,
            query,
            onDismiss,
            onStepChange,
            step,
            onAccountSelected,
            onQueryChange,
            modifier,
            changed,
            changed1,
            changed2,
            p1,
            p2,
        )
    }
}
