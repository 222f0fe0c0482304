/*
 * Rewrites a queued outbox row with a merged payload and a new revision, but only while the reader
 * target and the row's stored revision and payload still match what the caller read.
 */
package com.zentano.shuhe.sync

import android.content.Context

import com.zentano.shuhe.data.db.ReaderOutboxEntity
import com.zentano.shuhe.data.db.ReaderSyncDao

import org.json.JSONObject

internal suspend fun autoMergeMetadata(
    context: Context,
    target: ReaderTarget,
    dao: ReaderSyncDao,
    row: ReaderOutboxEntity,
    next: JSONObject,
    revision: Long,
): Boolean {
    if (ReaderTargets.current(context) != target) return false
    val current = dao.pendingById(row.id) ?: return false
    if (current.revision != row.revision || current.payload != row.payload) return false
    // The rewrite sets retryAt to 0, clears the blocked and conflict fields, and adds one to
    // autoMerges.
    dao.putOutbox(
        current.copy(
            revision = revision,
            payload = next.toString(),
            updatedAt = System.currentTimeMillis(),
            retryAt = 0L,
            blockedReason = null,
            blockedCode = null,
            conflictJson = null,
            autoMerges = current.autoMerges + 1,
        ),
    )
    // A target change during the write throws rather than returning false.
    if (ReaderTargets.current(context) != target) throw ReaderSyncEngine.TargetChanged()
    return true
}
