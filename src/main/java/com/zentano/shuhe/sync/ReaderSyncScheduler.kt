/*
 * Turns reader sync deadlines into WorkManager jobs and an in-process drain coroutine.
 * updatePolling keeps a 15-minute periodic feedback job only while a reader target exists, then
 * calls request. request finds the earliest due time among outbox, progress, reconcile,
 * change-feed and forced-refresh deadlines, pushed back by any identity retry time. It enqueues an
 * immediate ReaderSyncWorker or a delayed ReaderWakeWorker, and with a network it also runs
 * ReaderSyncEngine.drain after the same wait. scheduleMutex serializes the computation, and the
 * object monitor guards the three foreground fields.
 */
package com.zentano.shuhe.sync

import android.content.Context
import android.net.ConnectivityManager
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.Operation
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.zentano.shuhe.ShuheApp
import com.zentano.shuhe.data.db.ShuheDatabase
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object ReaderSyncScheduler {
    private const val POLL_NAME = "guangyu-reader-feedback"
    private const val WORK_NOW = "guangyu-reader-outbox-now"
    private const val WORK_LATER = "guangyu-reader-outbox-later"
    /**
     * Makes concurrent request calls read the database and enqueue work one at a time, so the last
     * enqueue reflects the last computed due time.
     */
    private val scheduleMutex = Mutex()

    private var foreground: Job? = null
    private var foregroundRunning = false
    /**
     * Long.MAX_VALUE means no pending foreground run, so any real due time compares as earlier.
     */
    private var foregroundDueAt = Long.MAX_VALUE
    /**
     * Reports true when ConnectivityManager is unavailable, so a missing service does not stop the
     * foreground drain.
     */
    fun hasNetwork(context: Context): Boolean = context.getSystemService(ConnectivityManager::class.java)
        ?.let { it.activeNetwork != null } ?: true

    fun updatePolling(context: Context) {
        // With no target there is nothing to poll, so the periodic job is cancelled rather than
        // left running.
        if (ReaderTargets.current(context) == null) {
            WorkManager.getInstance(context).cancelUniqueWork(POLL_NAME)
            return
        }
        // UPDATE changes an existing periodic job's spec instead of enqueueing a duplicate.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            POLL_NAME,
            ExistingPeriodicWorkPolicy.UPDATE,
            PeriodicWorkRequestBuilder<ReaderSyncWorker>(15, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setInputData(workDataOf("refreshFeedback" to true))
                .build(),
        )
        request(context, refreshFeedback = true)
    }

    fun request(context: Context, refreshFeedback: Boolean = false) {
        // When set, this hook replaces all scheduling and nothing is enqueued.
        requestOverride?.let {
            it(context, refreshFeedback)
            return
        }
        // The application context is kept so the long-lived coroutine does not hold a
        // shorter-lived context.
        val app = context.applicationContext
        ShuheApp.appScope.launch(Dispatchers.IO) {
            val scheduled = scheduleMutex.withLock {
            val target = ReaderTargets.current(app) ?: return@withLock null
            val database = ShuheDatabase.get(app)
            val dao = database.readerSyncDao()
            val identity = dao.identity(target.endpoint, target.fingerprint)
            val blocked = dao.identityAttempt(target.endpoint, target.fingerprint)
            // A recorded block reason stops all scheduling for this endpoint and fingerprint.
            if (blocked?.blockedReason != null) return@withLock null
            val progressDueAt = NoteStore(app).progressRefreshDueAt(target)
            // Without a resolved identity, pending outbox rows for the endpoint still count,
            // falling back to now when they have no due time.
            val due = if (identity != null) {
                dao.nextDueAt(target.endpoint, identity.accountUid, target.fingerprint)
            } else if (dao.pendingEndpointCount(target.endpoint) > 0) {
                dao.nextDueAtUnresolved(target.endpoint, target.fingerprint) ?: System.currentTimeMillis()
            } else {
                null
            }
            val reconcileDue = identity?.let {
                NoteStore(app).reconcileDueAt(target.accountKey(it.accountUid))
            }
            val feedDue = identity?.let {
                ReaderChangeFeed.dueAt(database, target, target.accountKey(it.accountUid))
            }
            // The earliest deadline wins: for example, outbox due at now+60000 and progress at
            // now+5000 give now+5000. If every source is null, nothing is scheduled.
            val dueAt = listOfNotNull(
                due,
                progressDueAt,
                reconcileDue,
                feedDue,
                if (refreshFeedback) System.currentTimeMillis() else null,
            ).minOrNull() ?: return@withLock null
            // A block retry time can only delay the run: dueAt 1000 with retryAt 5000 yields 5000.
            // The delay is clamped to 0 once past.
            val retryAt = maxOf(dueAt, blocked?.retryAt ?: 0)
            val delay = (retryAt - System.currentTimeMillis()).coerceAtLeast(0)
            val request = if (delay == 0L) {
                OneTimeWorkRequestBuilder<ReaderSyncWorker>()
                    .setInputData(workDataOf("refreshFeedback" to refreshFeedback))
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .build()
            } else {
                OneTimeWorkRequestBuilder<ReaderWakeWorker>()
                    .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                    .setInputData(workDataOf("refreshFeedback" to refreshFeedback))
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .build()
            }
            // Immediate work is appended behind a running sync, while delayed work replaces the
            // earlier wake so only the newest delay remains. get() waits for the enqueue before
            // the mutex is released.
            WorkManager.getInstance(app)
                .enqueueUniqueWork(
                    if (delay == 0L) WORK_NOW else WORK_LATER,
                    if (delay == 0L) ExistingWorkPolicy.APPEND_OR_REPLACE else ExistingWorkPolicy.REPLACE,
                    request,
                )
                .result
                .get()
            retryAt to delay
            } ?: return@launch
            val (dueAt, waitMs) = scheduled
            // Offline, only the WorkManager job is relied on.
            if (!hasNetwork(app)) return@launch
            // Drain in-process as well, replacing a pending foreground run that is due later.
            synchronized(this@ReaderSyncScheduler) {
                val current = foreground
                // A new run starts when none is active, or when the pending one has not begun
                // draining and is due later. For example, a pending run at T+60s is cancelled for
                // a new one at T+5s, but a draining run is never replaced.
                if (current?.isActive != true || !foregroundRunning && foregroundDueAt > dueAt) {
                    if (current?.isActive == true) current.cancel()
                    foregroundDueAt = dueAt
                    foreground = ShuheApp.appScope.launch(Dispatchers.IO) {
                        try {
                            delay(waitMs)
                            if (hasNetwork(app)) {
                                // Once this is set, later requests no longer cancel this job.
                                synchronized(this@ReaderSyncScheduler) { foregroundRunning = true }
                                ReaderSyncEngine.drain(app)
                            }
                        } finally {
                            synchronized(this@ReaderSyncScheduler) {
                                // The identity check stops a cancelled job's cleanup from clearing
                                // the state of the job that replaced it.
                                if (foreground === coroutineContext[Job]) {
                                    foreground = null
                                    foregroundDueAt = Long.MAX_VALUE
                                    foregroundRunning = false
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Enqueues an immediate sync without any due-time checks and blocks on the IO dispatcher until
     * WorkManager reports the enqueue result.
     */
    internal suspend fun wake(context: Context, refreshFeedback: Boolean): Operation.State.SUCCESS = withContext(Dispatchers.IO) {
        WorkManager.getInstance(context).enqueueUniqueWork(
            WORK_NOW,
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            OneTimeWorkRequestBuilder<ReaderSyncWorker>()
                .setInputData(workDataOf("refreshFeedback" to refreshFeedback))
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build(),
        ).result.get()
    }

    @androidx.annotation.VisibleForTesting
    internal var requestOverride: ((Context, Boolean) -> Unit)? = null
}
