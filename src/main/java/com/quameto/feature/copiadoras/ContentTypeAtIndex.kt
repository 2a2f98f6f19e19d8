/*
 * Maps an index to contentType(items[index]); an out-of-range index throws.
 */
package com.quameto.feature.copiadoras

class ContentTypeAtIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
