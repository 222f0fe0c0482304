/*
 * Runs one WebDAV sync pass for a SyncEngine and turns what happens into a SyncReport. Options,
 * root and config are captured as one snapshot under SyncConfiguration.lock. A DavEngine then does
 * the transfer with a WebDavClient outside the lock, while each stage feeds the metrics, the
 * shared davStage value and the caller's callback. Thrown failures become failed reports, some of
 * them marked retryable, and engine counters are recorded whether or not the pass succeeded.
 * Results also go back through the Ref holders: the client, the resume scope and an outcome label.
 */
package com.zentano.shuhe.sync

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

internal suspend fun SyncEngine.runSync(
    mode: SyncMode,
    metricsClient: Ref.ObjectRef<WebDavClient?>,
    metricsScope: Ref.ObjectRef<String?>,
    capturedFingerprint: String,
    metrics: SyncRunMetrics,
    outcome: Ref.ObjectRef<String>,
    onStage: (SyncStage) -> Unit,
): SyncReport {
            // An unconfigured account returns from the whole function here, so the outcome, the
            // scope and the metrics counters stay as the caller left them.
            val report = if (!store.isConfigured()) {
                return SyncReport(false, mode, 0, 0, 0, 0, 0, 0, false, emptyList(), "还没有配置 WebDAV 账号")
            } else {
                // Take engine, options, root and config as one snapshot under the configuration
                // lock; the transfer itself runs outside the lock.
                val (engine, snapshot) = synchronized(SyncConfiguration.lock) {
                    DavEngine(context, db, store, this@runSync) to Triple(
                        store.options,
                        store.resolvedRoot,
                        store.resolvedConfig(),
                    )
                }
                val (options, root, cfg) = snapshot
                val client = WebDavClient(cfg)
                // The client and scope are published before the transfer starts, so the caller
                // already holds them when a CancellationException propagates out of the sync.
                metricsClient.element = client
                metricsScope.element = ResumePullScope.dav(context, db, capturedFingerprint, false)
                val stageAwareOnStage: (SyncStage) -> Unit = { stage ->
                    metrics.stage(stage)
                    SyncStatusProjection.davStage.value = stage
                    onStage(stage)
                }
                try {
                    engine.sync(client, root, mode, options, stageAwareOnStage)
                } catch (e: CancellationException) {
                    // Cancellation propagates unchanged.
                    throw e
                } catch (e: WebDavException) {
                    // Transient statuses are reported as retryable.
                    val message = e.message.orEmpty()
                    // Besides 0, timeout, locked, precondition-failed, rate-limit and gateway or
                    // server statuses count as transient; for example a 404 gives a failed report
                    // with retryable set to false.
                    val retryable = e.status == 0 || e.status == 408 || e.status == 423 ||
                        e.status == 429 || e.status == 412 || e.status in setOf(500, 502, 503, 504)
                    SyncReport(false, mode, 0, 0, 0, 0, 0, 0, false, emptyList(), message, retryable = retryable)
                } catch (e: IOException) {
                    SyncReport(false, mode, 0, 0, 0, 0, 0, 0, false, emptyList(), e.message ?: "网络读取失败", retryable = true)
                } catch (e: IllegalArgumentException) {
                    // Validation failures (a predecessor segment not uploaded yet, a configuration
                    // changed mid-run) clear up on a later run, so they are retried, not blocked.
                    SyncReport(false, mode, 0, 0, 0, 0, 0, 0, false, emptyList(), e.message ?: e.javaClass.simpleName, retryable = true)
                } catch (e: Exception) {
                    SyncReport(false, mode, 0, 0, 0, 0, 0, 0, false, emptyList(), e.message ?: e.javaClass.simpleName)
                }.also {
                    // This runs after success and after every caught failure, so the counters show
                    // whatever the engine had counted when it stopped.
                    metrics.counter("cacheHits", engine.cacheHitCount)
                    metrics.counter("listedEntries", engine.listedEntryCount)
                    metrics.counter("fetchedRecords", engine.fetchedRecordCount)
                    metrics.counter("uploadedRecords", engine.uploadedRecordCount)
                    metrics.counter("appliedRecords", engine.appliedRecordCount)
                    metrics.counter("downloadedBooks", engine.downloadedBookCount)
                }
            }
            // For example, an ok report with 2 conflicts and 0 pending is labelled partial, and an
            // ok report with neither is labelled complete.
            outcome.element = when {
                !report.ok -> "failed"
                report.conflicts != 0 || report.pending != 0 -> "partial"
                else -> "complete"
            }
            // The scope is recomputed only if the earlier call left it null.
            metricsScope.element = metricsScope.element ?: ResumePullScope.dav(context, db, capturedFingerprint, false)
            return report
}
