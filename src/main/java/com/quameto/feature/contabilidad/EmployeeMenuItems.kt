/*
 * Fills a dropdown with an entry that clears the employee, then one entry per employee. Each
 * choice passes an updated copy of the draft to the caller and closes the menu by setting the
 * shared open flag to false.
 */
package com.quameto.feature.contabilidad

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class EmployeeMenuItems(
    private val onDraftChange: (CajaDraft) -> Unit,
    private val draft: CajaDraft,
    private val employeeMenuOpen: MutableState<Boolean>,
    private val employees: List<CajaEmployee>
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // Entry that clears the selected employee
        DropdownMenuItem(
            text = { Text("Ninguno") },
            onClick = {
                onDraftChange(draft.copy(employee = null))
                employeeMenuOpen.value = false
            }
        )
        // Entries follow the list order, duplicate employees give duplicate entries, and an empty
        // list leaves only the "Ninguno" entry.
        for (employee in employees) {
            DropdownMenuItem(
                text = { Text(employee.name) },
                onClick = {
                    onDraftChange(draft.copy(employee = employee))
                    employeeMenuOpen.value = false
                }
            )
        }
    }
}
