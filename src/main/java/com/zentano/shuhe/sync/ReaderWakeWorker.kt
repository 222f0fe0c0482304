/*
 * WorkManager entry point that passes the refreshFeedback input flag, false when absent, to
 * ReaderSyncScheduler.wake and then reports success.
 */
package com.zentano.shuhe.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * 阅读唤醒 Worker：调用 [ReaderSyncScheduler.wake]，由输入数据 "refreshFeedback" 决定是否刷新反馈。
 */
class ReaderWakeWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        ReaderSyncScheduler.wake(applicationContext, inputData.getBoolean("refreshFeedback", false))
        return Result.success()
    }
}
