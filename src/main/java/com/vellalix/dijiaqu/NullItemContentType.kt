/*
 * Gives a null content type for any argument, whatever its value, including null.
 */
package com.vellalix.dijiaqu

object NullItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
