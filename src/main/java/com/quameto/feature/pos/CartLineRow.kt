/*
 * Renders one cart line in a lazy list and turns its button taps into edits of the shared cart,
 * addressed by position. The cart and editingCartIndex are state objects the caller also holds, so
 * each edit recomposes the list.
 */
package com.quameto.feature.pos

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class CartLineRow(
  private val line: CartLine,
  private val index: Int,
  private val cart: SnapshotStateList<CartLine>,
  private val editingCartIndex: MutableState<Int?>,
) {
  @Composable
  operator fun invoke(itemScope: LazyItemScope) {
    Column {
      // Keyed on line and index so the lambda is rebuilt when the quantity changes; qty 3 becomes
      // 2, while qty 1 removes the row rather than storing zero.
      val onDecrement = remember(line, index) {
        {
          if (line.qty > 1) cart[index] = line.copy(qty = line.qty - 1)
          else cart.removeAt(index)
          Unit
        }
      }
      val onIncrement = remember(index, line) {
        {
          cart[index] = line.copy(qty = line.qty + 1)
          Unit
        }
      }
      val onSelect = remember(index) {
        {
          editingCartIndex.value = index
          Unit
        }
      }
      val onRemove = remember(index) {
        {
          cart.removeAt(index)
          Unit
        }
      }
      CartProductRow(
        line = line,
        onDecrement = onDecrement,
        onIncrement = onIncrement,
        onSelect = onSelect,
        onRemove = onRemove
      )
      // Draws dividers only between rows: with three lines, indices 0 and 1 get one, and index 2
      // (lastIndex) does not.
      if (index < cart.lastIndex) HorizontalDivider()
    }
  }
}
