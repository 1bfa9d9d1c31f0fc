/*
 * Looks up items[index] and returns the content-type function's result for that element, throwing
 * if the index is out of range.
 */
package com.vellalix.dijiaqu

class ItemContentTypeMapper2(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
