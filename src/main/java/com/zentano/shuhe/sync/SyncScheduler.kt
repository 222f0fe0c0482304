/*
 * Schedules WebDAV sync. Full syncs go through one unique WorkManager chain, while progress pushes
 * and the pull before opening a book run directly in coroutines. Most entry points first check
 * SyncStore for the enabled and configured flags. When the engine reports a retryable failure, or
 * the device is offline, the code falls back to queueFullIfNeeded. requestFull raises a request
 * version in the store and passes it, with a fingerprint, to the worker. openPullInFlight is
 * shared by all pullBeforeOpen calls, so at most one pull before opening runs at a time.
 */
package com.zentano.shuhe.sync

import android.content.Context
import android.net.ConnectivityManager
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.zentano.shuhe.ShuheApp
import com.zentano.shuhe.data.db.ShuheDatabase
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * WebDAV 同步的调度入口：全量同步以唯一任务交给 WorkManager 排队执行，
 * 进度推送与打开书前的拉取在前台直接进行。
 */
object SyncScheduler {

    private const val FULL_WORK_NAME = "webdav-full-sync"
    /**
     * Ten minutes is 600,000 ms.
     */
    private const val START_DEBOUNCE_MS = 10 * 60 * 1000L   // 10 分钟内不重复全量
    private const val OPEN_TIMEOUT_MS = 3_000L              // 打开书先拉进度的最长等待
    private const val PERIODIC_PUSH_MS = 5 * 60 * 1000L

    // 非阻塞重入闸门：拉不动绝不堵住打开书（同步引擎被占满时直接走本地进度）
    private val openPullInFlight = AtomicBoolean(false)

    // 同步提示广播给前台订阅者
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 4)
    /**
     * There is no replay, so messages sent while nothing collects are lost. While collectors
     * exist, up to four messages can wait in the buffer; after that, tryEmit drops the message
     * instead of suspending.
     */
    val messages: SharedFlow<String> = _messages

    /** 向前台发送一条同步提示。 */
    internal fun notifyMessage(message: String) { _messages.tryEmit(message) }

    fun available(context: Context): Boolean {
        // If the connectivity service is missing, the device is treated as online. Otherwise
        // "online" only means an active network exists.
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return true
        return cm.activeNetwork != null
    }

    private fun ready(context: Context): Boolean {
        val store = SyncStore(context)
        return store.enabled && store.isConfigured() && available(context)
    }

    /** 启动时若距上次同步已过防抖时间或有未完成的全量请求，则排队一次全量。 */
    fun syncOnAppStart(context: Context, scope: CoroutineScope) {
        val app = context.applicationContext
        val store = SyncStore(app)
        if (!store.enabled || !store.isConfigured()) return
        val now = System.currentTimeMillis()
        // Example: a last sync 240,000 ms ago with requested and completed both at 3 is skipped.
        // If requested were 4, a full sync would still be queued.
        val shouldFull = now - store.lastSyncAt >= START_DEBOUNCE_MS ||
            store.fullRequested > store.fullCompleted
        if (shouldFull) CoReadingScheduler.request(app)
        if (!shouldFull) return
        scope.launch(Dispatchers.IO) { requestFull(app) }
    }

    /** 以唯一任务排队一次全量同步：需要联网，失败时指数退避重试。 */
    fun requestFull(context: Context) {
        val app = context.applicationContext
        val store = SyncStore(app)
        if (!store.enabled || !store.isConfigured()) return
        // The version from requestFull goes to the worker as "request", so the worker can tell
        // which requests it covers.
        val version = store.requestFull()
        val fingerprint = store.fullFingerprint()
        val request = OneTimeWorkRequestBuilder<WebDavFullWorker>()
            .setInputData(workDataOf(
                "request" to version,
                "fingerprint" to fingerprint,
            ))
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            )
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        // APPEND_OR_REPLACE chains a new request after any pending one. If the earlier chain
        // failed or was cancelled, it starts fresh, so full syncs never run in parallel.
        WorkManager.getInstance(app).enqueueUniqueWork(
            FULL_WORK_NAME,
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            request
        )
        // The work is queued even when offline, and the CONNECTED constraint holds it until a
        // network appears. lastError only tells the user why nothing happened yet.
        if (!available(app)) {
            store.lastError = "当前离线，已排队等待网络恢复"
        }
    }

    /** 已启用且已配置时排队一次全量。 */
    fun queueFullIfNeeded(context: Context) {
        val store = SyncStore(context)
        if (!store.enabled || !store.isConfigured()) return
        requestFull(context)
    }

    /** 手动同步：前台直接执行一次全量。 */
    suspend fun runManual(context: Context): SyncReport {
        val app = context.applicationContext
        val store = SyncStore(app)
        if (!store.isConfigured()) {
            return SyncReport(false, SyncMode.FULL, message = "请先填写服务器地址、账号和密码")
        }
        if (!store.enabled) {
            return SyncReport(false, SyncMode.FULL, message = "同步开关没打开")
        }
        val fingerprint = store.fullFingerprint()
        // A manual run lifts any block on the current fingerprint, so a failure that was not
        // retryable can be tried again.
        store.clearFullBlock(fingerprint)
        if (!available(app)) {
            requestFull(app)
            return SyncReport(false, SyncMode.FULL, message = "当前没有网络连接")
        }
        // The request version is read before syncing. A request made during the sync therefore
        // stays pending after recordFullSuccess.
        val request = store.fullRequested
        val report = SyncEngine(app).sync(SyncMode.FULL)
        if (report.ok) {
            store.recordFullSuccess(request, fingerprint, report.at, report.message)
        } else if (store.fullFingerprint() == fingerprint) {
            store.lastError = report.message
            if (report.retryable) queueFullIfNeeded(app)
            else store.blockFull(fingerprint, report.message)
        }
        return report
    }

    suspend fun testConnection(context: Context, config: WebDavConfig): Result<Long> {
        return withContext(Dispatchers.IO) {
            // Client errors come back as a failed Result instead of being thrown.
            runCatching { WebDavClient(config).testConnection() }
        }
    }

    /** 打开书前先拉一次进度，再由调用方按最新坐标落点。拉不动就返回 null。 */
    internal suspend fun pullBeforeOpen(context: Context, bookId: Long): SyncEngine.ResumeJump? {
        val app = context.applicationContext
        val store = SyncStore(app)
        if (!ready(app) || !store.options.progress) return null
        // If the engine is busy or another pull holds the gate, this returns null at once instead
        // of waiting.
        if (SyncEngine.isBusy() || !openPullInFlight.compareAndSet(false, true)) return null

        val dao = ShuheDatabase.get(app).bookDao()
        val book = dao.findById(bookId)
        val hash = book?.contentHash
        if (book == null || hash == null) {
            // The gate must be released here because no task exists to clear it.
            openPullInFlight.set(false)
            return null
        }
        // The pull runs in the app scope, not the caller's. Any non-cancellation error turns into
        // null.
        val pullTask = ShuheApp.appScope.async(Dispatchers.IO) {
            try {
                SyncEngine(app).pullAndResume(bookId, hash)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                null
            }
        }
        // The gate opens only when the task actually ends. A pull that timed out keeps out new
        // pulls until its cancellation finishes.
        pullTask.invokeOnCompletion { openPullInFlight.set(false) }
        return try {
            // This waits at most 3,000 ms; a timeout yields null, and the caller falls back to
            // local progress.
            withTimeoutOrNull(OPEN_TIMEOUT_MS) { pullTask.await() }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        } finally {
            // After a timeout or caller cancellation the pull is cancelled. After a normal finish
            // the task is already complete, so nothing is cancelled.
            if (!pullTask.isCompleted) pullTask.cancel()
        }
    }

    /** 前台尽力推送进度；不可用或可重试的失败时排队一轮全量。 */
    suspend fun pushProgressNow(context: Context) {
        val app = context.applicationContext
        if (!ready(app)) {
            // queueFullIfNeeded does nothing when sync is disabled or unconfigured, so in practice
            // only the offline case queues work.
            queueFullIfNeeded(app)
            return
        }
        val report = SyncEngine(app).sync(SyncMode.PUSH_PROGRESS)
        if (!report.ok && report.retryable) queueFullIfNeeded(app)
    }

    /** 周期推送进度；网络不可用时排队一轮全量。 */
    fun periodicPush(context: Context, scope: CoroutineScope): Job? {
        val app = context.applicationContext
        val store = SyncStore(app)
        if (!store.enabled || !store.isConfigured() || !store.options.progress) return null
        return scope.launch(Dispatchers.IO) {
            while (isActive) {
                // The delay comes first, so the first push happens 300,000 ms after launch.
                delay(PERIODIC_PUSH_MS)
                val active = SyncStore(app)
                // The settings are read again each round, so turning off sync or progress ends the
                // loop at the next tick.
                if (!active.enabled || !active.isConfigured() || !active.options.progress) return@launch
                if (!available(app)) {
                    queueFullIfNeeded(app)
                } else {
                    val report = SyncEngine(app).sync(SyncMode.PUSH_PROGRESS)
                    if (!report.ok && report.retryable) queueFullIfNeeded(app)
                }
            }
        }
    }
}
