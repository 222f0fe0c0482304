/*
 * Postpones attempted reader-feedback receipts by writing a _retryAt time into each JSON payload,
 * skipping the whole batch when the target has changed.
 */
package com.zentano.shuhe.sync

import android.content.Context
import com.zentano.shuhe.data.db.ShuheDatabase
import com.zentano.shuhe.data.db.SyncRecordEntity
import org.json.JSONObject

internal suspend fun refreshRetryAttempted(context: Context, target: ReaderTarget, attempted: Map<String, SyncRecordEntity>, db: ShuheDatabase, scope: String, now: Long) {
    if (ReaderTargets.current(context) != target) return
    for (record in attempted.values) {
        // With now = 1_000 the rewritten payload gets _retryAt = 61_000, and put replaces any
        // earlier _retryAt.
        val current = db.syncPullReceiptDao().record("reader-feedback", scope, record.recordKey)
        // Only reschedule records that are still unchanged; retry one minute later.
        if (current == record) db.syncPullReceiptDao().putRecord(record.copy(payload = JSONObject(record.payload).put("_retryAt", now + 60_000).toString()))
    }
}
