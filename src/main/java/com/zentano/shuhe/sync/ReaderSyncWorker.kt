/*
 * Decides whether a background run should drain the reader sync engine. It returns success early
 * when there is no enabled, configured target, then gathers four due times; the account-scoped
 * sync, reconcile and change-feed times need a stored identity for the endpoint and token
 * fingerprint.
 */
package com.zentano.shuhe.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.zentano.shuhe.data.db.ShuheDatabase

class ReaderSyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val target = ReaderTargets.current(applicationContext) ?: return Result.success()
        val dao = ShuheDatabase.get(applicationContext).readerSyncDao()
        val identity = dao.identity(target.endpoint, target.fingerprint)
        val now = System.currentTimeMillis()
        val syncDue = if (identity != null) dao.nextDueAt(target.endpoint, identity.accountUid, target.fingerprint)
        else dao.nextDueAtUnresolved(target.endpoint, target.fingerprint)
        val progressDue = NoteStore(applicationContext).progressRefreshDueAt(target)
        val reconcileDue = identity?.let { NoteStore(applicationContext).reconcileDueAt(target.accountKey(it.accountUid)) }
        val changeFeedDue = identity?.let {
            ReaderChangeFeed.dueAt(ShuheDatabase.get(applicationContext), target, target.accountKey(it.accountUid))
        }
        val refreshFeedback = inputData.getBoolean("refreshFeedback", false)
        // Skip the drain when nothing is due yet, unless a feedback refresh was requested.
        if (!refreshFeedback && listOfNotNull(syncDue, progressDue, reconcileDue, changeFeedDue).all { due -> due > now }) {
            // When every due time is null, all() over the empty list is true, so the worker skips
            // here too.
            return Result.success()
        }
        ReaderSyncEngine.drain(applicationContext)
        // Success is reported after draining as well as after skipping.
        return Result.success()
    }
}
