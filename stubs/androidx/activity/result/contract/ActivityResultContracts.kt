/*
 * Stand-in for androidx.activity.result.contract, which no registry here serves: the one contract
 * the app uses, asking for a single permission and answering whether it was granted.
 */
package androidx.activity.result.contract

import android.content.pm.PackageManager

abstract class ActivityResultContract<I, O> {
    abstract fun permissions(input: I): Array<String>
    abstract fun parseResult(grants: IntArray): O
}

object ActivityResultContracts {
    class RequestPermission : ActivityResultContract<String, Boolean>() {
        override fun permissions(input: String) = arrayOf(input)
        override fun parseResult(grants: IntArray) = grants.isNotEmpty() && grants.all { it == PackageManager.PERMISSION_GRANTED }
    }
}
