package com.quameto.feature.copiadoras

class CopiadorasScreenCopiadorasScreenLambdaLambdaInlinedItemsDefaultClosure55x54x2(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Looks up the item at index and returns the key computed from it.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
