/*
 * Puts one blocked outbox item back into play for the configured account, then requests a sync
 * run. Items with certain blocked codes, or items from another endpoint or account, are refused
 * with false.
 */
package com.zentano.shuhe.sync

import android.content.Context
import com.zentano.shuhe.data.db.ShuheDatabase
import kotlinx.coroutines.CoroutineScope

/** 重新激活数据库队列后马上入队。 */
internal suspend fun CoroutineScope.retryBlockedSync(
    context: Context,
    id: Long,
): Boolean {
    val target = ReaderTargets.configured(context) ?: return false
    val dao = ShuheDatabase.get(context).readerSyncDao()
    val accountUid = dao.identity(target.endpoint, target.fingerprint)?.accountUid
    val item = dao.pendingById(id) ?: return false
    // Items blocked with any of these codes are never retried here.
    if (
        item.blockedCode in setOf(
            "metadata_baseline_mismatch",
            "progress_stale",
            "progress_conflict",
            "progress_capability",
            "progress_book_unavailable",
            "progress_writer",
        )
    ) {
        return false
    }
    // An item without an account uid can still match by token fingerprint, even when no identity
    // row exists.
    val sameAccount = item.endpoint == target.endpoint && (
        (accountUid != null && item.accountUid == accountUid)
        || (item.accountUid == null && item.tokenFingerprint == target.fingerprint)
    )
    if (!sameAccount) return false
    // A sync run is requested only when the DAO reports at least one updated row.
    val retryable = dao.retryBlocked(id, item.partitionKey) > 0
    if (retryable) ReaderSyncScheduler.request(context)
    return retryable
}
