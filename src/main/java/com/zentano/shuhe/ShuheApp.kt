package com.zentano.shuhe

import android.app.Application
import android.util.Log
import com.zentano.shuhe.data.db.ShuheDatabase
import com.zentano.shuhe.sync.ReaderSyncRecovery
import com.zentano.shuhe.sync.SyncScheduler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The application: owns the process-wide [appScope] and runs the start-up work — recovering reader
 * state left by the previous process (sessions and reading segments that were never closed) and
 * the start-up sync.
 */
class ShuheApp : Application() {

    /** Start-up recovery of reader state; a new reading session waits for it. */
    private var readerRecovery: Job? = null

    override fun onCreate() {
        super.onCreate()
        readerRecovery = appScope.launch(Dispatchers.IO) {
            try {
                recoverReaderState()
            } catch (error: Exception) {
                Log.w(TAG, "reader recovery failed", error)
            }
        }
        startUpSync()
    }

    /** Returns once the start-up recovery has finished (at once when it already has). */
    suspend fun awaitReaderRecovery() {
        readerRecovery?.join()
    }

    /**
     * Closes what the previous process left open: reading sessions and the reader's reading
     * segments.
     */
    private suspend fun recoverReaderState() {
        ShuheDatabase.get(this).readingSessionDao().closeAbandoned()
        ReaderSyncRecovery.closeAbandoned(this)
    }

    /** The start-up sync and the periodic progress push (both do nothing while sync is off). */
    private fun startUpSync() {
        SyncScheduler.syncOnAppStart(this, appScope)
        SyncScheduler.periodicPush(this, appScope)
    }

    companion object {
        private const val TAG = "ShuheApp"

        /** Work that must outlive any screen (sync, co-reading, session recording). */
        val appScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    }
}
