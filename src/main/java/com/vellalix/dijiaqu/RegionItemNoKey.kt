/*
 * Maps every item to null, so it yields no explicit key.
 */
package com.vellalix.dijiaqu

internal object RegionItemNoKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?) = null
}
