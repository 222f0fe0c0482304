/*
 * Deletes a reader-feedback pull receipt during refresh, but only while the target is still
 * current and the stored record equals the captured one, so a rewritten receipt survives.
 */
package com.zentano.shuhe.sync

import android.content.Context
import com.zentano.shuhe.data.db.ShuheDatabase
import com.zentano.shuhe.data.db.SyncRecordEntity

internal suspend fun refreshPruneReceipt(context: Context, target: ReaderTarget, db: ShuheDatabase, scope: String, captured: SyncRecordEntity) {
    if (ReaderTargets.current(context) != target) return
    val sync = db.syncPullReceiptDao(); if (sync.record("reader-feedback", scope, captured.recordKey) == captured) sync.deleteRecord("reader-feedback", scope, captured.recordKey)
}
