/*
 * Handles a scanned code by putting its raw text into the search query and then running the
 * product search with it.
 */
package com.quameto.feature.pos

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.quameto.core.network.FenixRepository
import kotlinx.coroutines.CoroutineScope

internal class ScannedCodeSearchAction(
  private val raw: String,
  private val query: MutableState<String>,
  private val repository: FenixRepository,
  private val cart: SnapshotStateList<CartLine>,
  private val products: MutableState<List<PosProduct>>,
  private val loadingProducts: MutableState<Boolean>,
  private val searchGeneration: MutableState<Int>,
  private val error: MutableState<String?>,
  private val saleCompleted: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(coroutineScope: CoroutineScope) {
    // Set before searching, so the query field holds the scanned text while results load.
    query.value = raw
    // Results, loading flag, search generation counter and error are all reported through the
    // state holders passed here.
    searchProducts(
      repository,
      cart,
      products,
      loadingProducts,
      searchGeneration,
      error,
      query,
      saleCompleted,
      raw,
      true
    )
  }
}
