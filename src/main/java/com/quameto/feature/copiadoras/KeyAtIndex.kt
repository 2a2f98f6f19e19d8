/*
 * Maps an index to key(items[index]); the key lambda must return non-null.
 */
package com.quameto.feature.copiadoras

class KeyAtIndex(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
