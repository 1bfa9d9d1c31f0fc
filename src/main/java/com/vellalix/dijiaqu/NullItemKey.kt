/*
 * Gives a null result for any argument, whatever its value, including null.
 */
package com.vellalix.dijiaqu

object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
