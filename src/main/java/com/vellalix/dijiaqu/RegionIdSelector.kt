/*
 * Stateless selector that returns a Region's id as a CharSequence.
 */
package com.vellalix.dijiaqu

object RegionIdSelector : (Region) -> CharSequence {
    override fun invoke(it: Region): CharSequence = it.id
}
