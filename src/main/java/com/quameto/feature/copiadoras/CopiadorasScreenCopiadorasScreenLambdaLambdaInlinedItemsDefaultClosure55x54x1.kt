package com.quameto.feature.copiadoras

/**
 * Default key function that gives every item a null key.
 */
object CopiadorasScreenCopiadorasScreenLambdaLambdaInlinedItemsDefaultClosure55x54x1 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
