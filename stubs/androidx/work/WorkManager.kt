/*
 * Stand-in for androidx.work, which no registry here serves. WorkManager keeps unique periodic work
 * by name (KEEP leaves an existing one alone, other policies replace it) and runs the worker class
 * that the request names through its (Context, WorkerParameters) constructor on the main looper:
 * once as soon as it is enqueued and again each repeat interval while the process lives. A retry
 * result runs the worker again after an exponential backoff (30 s, doubled each time) with
 * runAttemptCount one higher; success or failure waits for the next interval. Constraints are
 * recorded on the request.
 */
package androidx.work

import android.content.Context
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

enum class NetworkType { NOT_REQUIRED, CONNECTED }

enum class ExistingPeriodicWorkPolicy { KEEP, REPLACE, UPDATE, CANCEL_AND_REENQUEUE }

class Constraints private constructor(val requiredNetworkType: NetworkType) {
    class Builder {
        private var network = NetworkType.NOT_REQUIRED
        fun setRequiredNetworkType(type: NetworkType) = apply { network = type }
        fun build() = Constraints(network)
    }
}

class WorkerParameters internal constructor(val runAttemptCount: Int, val constraints: Constraints)

abstract class ListenableWorker(context: Context, private val params: WorkerParameters) {
    val applicationContext: Context = context.applicationContext
    val runAttemptCount: Int get() = params.runAttemptCount

    sealed class Result {
        object Success : Result()
        object Retry : Result()
        object Failure : Result()
        companion object {
            fun success(): Result = Success
            fun retry(): Result = Retry
            fun failure(): Result = Failure
        }
    }
}

abstract class CoroutineWorker(context: Context, params: WorkerParameters) : ListenableWorker(context, params) {
    abstract suspend fun doWork(): Result
}

class PeriodicWorkRequest internal constructor(
    val workerClass: Class<out CoroutineWorker>,
    val intervalMillis: Long,
    val constraints: Constraints,
) {
    class Builder(private val workerClass: Class<out CoroutineWorker>, interval: Long, unit: TimeUnit) {
        private val intervalMillis = unit.toMillis(interval)
        private var constraints = Constraints.Builder().build()
        fun setConstraints(value: Constraints) = apply { constraints = value }
        fun build() = PeriodicWorkRequest(workerClass, intervalMillis, constraints)
    }
}

inline fun <reified W : CoroutineWorker> PeriodicWorkRequestBuilder(interval: Long, unit: TimeUnit) =
    PeriodicWorkRequest.Builder(W::class.java, interval, unit)

class WorkManager private constructor(private val context: Context) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val work = HashMap<String, Pair<PeriodicWorkRequest, Job>>()

    /** The periodic request kept under this name, or null. */
    fun request(name: String): PeriodicWorkRequest? = work[name]?.first

    fun enqueueUniquePeriodicWork(name: String, policy: ExistingPeriodicWorkPolicy, request: PeriodicWorkRequest) {
        if (policy == ExistingPeriodicWorkPolicy.KEEP && name in work) return
        work.remove(name)?.second?.cancel()
        work[name] = request to scope.launch {
            while (true) {
                var attempt = 0
                while (run(request, attempt) is ListenableWorker.Result.Retry) delay(30_000L shl attempt++)
                delay(request.intervalMillis)
            }
        }
    }

    private suspend fun run(request: PeriodicWorkRequest, attempt: Int): ListenableWorker.Result {
        val worker = request.workerClass.getConstructor(Context::class.java, WorkerParameters::class.java)
            .newInstance(context, WorkerParameters(attempt, request.constraints))
        return runCatching { worker.doWork() }.getOrElse { ListenableWorker.Result.failure() }
    }

    companion object {
        private var instance: WorkManager? = null
        fun getInstance(context: Context): WorkManager =
            instance?.takeIf { it.context === context.applicationContext }
                ?: WorkManager(context.applicationContext).also { instance = it }
    }
}
