/*
 * Turns an item content-type function into an index-based one by applying it to items[i].
 */
package com.vellalix.dijiaqu

internal class RegionItemContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(i: Int) = contentType(items[i])
}
