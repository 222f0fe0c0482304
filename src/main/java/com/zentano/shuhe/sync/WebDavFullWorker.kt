package com.zentano.shuhe.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * 全量同步的 WorkManager 任务（SyncScheduler.requestFull 以唯一任务排队）；输入 request 为请求序号，
 * fingerprint 为排队时的配置指纹。结果的记录方式与 SyncScheduler.runManual 相同。
 */
class WebDavFullWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val app = applicationContext
        val store = SyncStore(app)
        if (!store.enabled || !store.isConfigured()) return Result.success()
        val request = inputData.getLong("request", 0L)
        // A request already covered under these settings, or settings blocked after a non-retryable
        // failure, needs no run.
        if (store.alreadyCovered(request, inputData.getString("fingerprint").orEmpty()) ||
            store.isFullBlocked(store.fullFingerprint())
        ) return Result.success()
        val fingerprint = store.fullFingerprint()
        // Read before syncing, so requests queued while the sync runs stay pending.
        val covered = store.fullRequested
        val report = SyncEngine(app).sync(SyncMode.FULL)
        if (report.ok) {
            store.recordFullSuccess(covered, fingerprint, report.at, report.message)
            return Result.success()
        }
        if (store.fullFingerprint() != fingerprint) return Result.success()
        store.lastError = report.message
        if (report.retryable) return Result.retry()
        store.blockFull(fingerprint, report.message)
        return Result.success()
    }
}
