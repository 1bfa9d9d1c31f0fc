/*
 * Looks up items[index] and returns the key function's result for that element, throwing if the
 * index is out of range.
 */
package com.vellalix.dijiaqu

class ItemKeyMapper2(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
