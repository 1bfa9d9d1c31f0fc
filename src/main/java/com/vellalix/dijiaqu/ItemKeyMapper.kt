/*
 * Turns a per-item key function into a per-index one by looking up items[index] first.
 */
package com.vellalix.dijiaqu

class ItemKeyMapper(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
