/*
 * Turns an item key function into an index key function by applying it to items[i].
 */
package com.vellalix.dijiaqu

internal class RegionItemKey(private val key: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(i: Int) = key(items[i])
}
