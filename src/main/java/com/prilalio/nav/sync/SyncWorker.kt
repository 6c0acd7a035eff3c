package com.prilalio.nav.sync

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.prilalio.nav.PrilalioApp
import java.util.concurrent.TimeUnit

/**
 * WorkManager job that triggers a background [SyncManager.sync].
 *
 * Guards: fails if the application context is not [PrilalioApp]; succeeds without
 * syncing when the user is not signed in. When [SyncManager.sync] reports
 * failure it returns [Result.retry] so WorkManager applies its backoff;
 * otherwise it returns [Result.success].
 *
 * Scheduling: [schedule] enqueues a unique periodic worker (kept if already
 * enqueued); [runNow] enqueues a one-shot run. Both require a network connection.
 */
class SyncWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    companion object {
        /**
         * Changing this name would leave any periodic job already enqueued under the old name
         * running beside the new one.
         */
        private const val UNIQUE_PERIODIC = "prilalio-sync-periodic"

        /** Schedule a periodic background sync every 15 minutes (KEEP if already enqueued). */
        fun schedule(context: Context) {
            // Fifteen minutes is the shortest period WorkManager allows for periodic work. KEEP
            // means repeated calls never reset this schedule.
            val req = PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES)
                .setConstraints(network)
                .setInitialDelay(30, TimeUnit.SECONDS)
                .build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                UNIQUE_PERIODIC,
                ExistingPeriodicWorkPolicy.KEEP,
                req,
            )
        }

        /** Enqueue an immediate one-shot sync (subject to network constraint). */
        fun runNow(context: Context) {
            val req = OneTimeWorkRequestBuilder<SyncWorker>()
                .setConstraints(network)
                .build()
            WorkManager.getInstance(context).enqueue(req)
        }

        private val network = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
    }

    override suspend fun doWork(): Result {
        // Returns failure rather than retry, because a retry would meet the same context type
        // again.
        val app = applicationContext as? PrilalioApp ?: return Result.failure()
        // Cheap sign-in check before touching the sync manager.
        if (!app.container.accountRepository.isSignedIn()) return Result.success()
        val ok = app.container.syncManager.sync()
        // Returning retry hands timing to WorkManager's backoff. A signed-out user gets success
        // above, so that case is never retried.
        return if (ok) Result.success() else Result.retry()
    }
}
