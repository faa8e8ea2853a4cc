package cloud.zalvimex.adapter.system

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Schedules the background refresh: a periodic run every six hours plus a one-off run.
 * Both need a network connection and are unique work, so repeated calls do not stack them.
 */
object RefreshScheduler {

    /**
     * Distinct unique names, so enqueueing the one-off run never replaces the periodic one, and
     * the reverse.
     */
    private const val PERIODIC = "vyrm-refresh"
    private const val ONCE = "vyrm-refresh-once"

    fun ensure(context: Context) {
        val network = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val periodic = PeriodicWorkRequestBuilder<RefreshWorker>(6, TimeUnit.HOURS)
            .setConstraints(network)
            .build()

        val once = OneTimeWorkRequestBuilder<RefreshWorker>()
            .setConstraints(network)
            .build()

        val wm = WorkManager.getInstance(context)
        // UPDATE swaps in the new request but keeps the existing schedule, so calling this on
        // every start does not reset the six-hour clock.
        wm.enqueueUniquePeriodicWork(PERIODIC, ExistingPeriodicWorkPolicy.UPDATE, periodic)
        // KEEP: do not restart a refresh that is already queued or running.
        wm.enqueueUniqueWork(ONCE, ExistingWorkPolicy.KEEP, once)
    }
}
