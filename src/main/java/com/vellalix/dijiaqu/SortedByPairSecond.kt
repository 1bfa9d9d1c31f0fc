/*
 * Orders pairs by their String second values in natural, case-sensitive order and ignores the
 * first values.
 */
package com.vellalix.dijiaqu

class SortedByPairSecond<T> : Comparator<Pair<T, String>> {
    override fun compare(o1: Pair<T, String>, o2: Pair<T, String>): Int {
        return compareValues(o1.second, o2.second)
    }
}
