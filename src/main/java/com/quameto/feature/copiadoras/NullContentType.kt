/*
 * A content-type lambda that returns null for every item it is given.
 */
package com.quameto.feature.copiadoras

object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
