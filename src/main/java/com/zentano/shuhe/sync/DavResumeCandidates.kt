/*
 * Pulls progress from WebDAV via SyncEngine, then returns cached resume candidates that carry a
 * davFingerprint; a skipped or failed pull, a config change during the pull, or any exception
 * yields an empty list.
 */
package com.zentano.shuhe.sync

import android.content.Context
import com.zentano.shuhe.data.db.ProgressEntity
import java.util.concurrent.CancellationException

/** 拉取 WebDAV 进度后，返回带 davFingerprint 的续读候选。 */
internal suspend fun davResumeCandidates(
    app: Context,
    bookId: Long,
    hash: String,
    baseline: ProgressEntity?,
): List<ResumeCandidate> = try {
    val store = SyncStore(app)
    // Skips the pull when progress sync is off or unconfigured, or when another sync is already
    // running.
    if (!store.enabled ||
        !store.isConfigured() ||
        !store.options.progress ||
        SyncEngine.isBusy()
    ) {
        emptyList()
    } else {
        val fingerprint = store.fullFingerprint()
        val pulled = SyncEngine(app).sync(SyncMode.PULL_PROGRESS)
        // 同步期间配置变化则丢弃结果。
        if (pulled.ok && store.fullFingerprint() == fingerprint) {
            ReadingResume.cached(app, bookId, hash, baseline)
                .filter { it.davFingerprint != null }
        } else {
            emptyList()
        }
    }
} catch (e: CancellationException) {
    // Rethrown so that coroutine cancellation propagates instead of turning into an empty list.
    throw e
} catch (_: Exception) {
    emptyList()
}
