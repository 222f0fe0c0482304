/*
 * Resolves a blocked highlight outbox entry from its recorded conflict for the configured reader
 * account. The check and rewrite run inside one database transaction, and a sync run is requested
 * only when the entry was rewritten.
 */
package com.zentano.shuhe.sync

import android.content.Context
import androidx.room.withTransaction
import com.zentano.shuhe.data.db.ShuheDatabase
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.resolveHighlightMergedBlock(
    context: Context,
    id: Long,
    expectedRevision: Long,
    expectedServerVersion: Long,
    remoteFields: Set<String>,
): Boolean {
    val target = ReaderTargets.configured(context) ?: return false
    val database = ShuheDatabase.get(context)
    val dao = database.readerSyncDao()
    // Without a stored identity for this endpoint and fingerprint there is no account key to match
    // the entry against, so nothing is changed.
    val accountUid = dao.identity(target.endpoint, target.fingerprint)?.accountUid ?: return false
    val key = target.accountKey(accountUid)
    val now = System.currentTimeMillis()
    val resolved = database.withTransaction {
        resolveHighlightMergedTransaction(
            dao = dao,
            id = id,
            key = key,
            expectedRevision = expectedRevision,
            expectedServerVersion = expectedServerVersion,
            scope = this@resolveHighlightMergedBlock,
            remoteFields = remoteFields,
            db = database,
            now = now,
        )
    }
    if (resolved) ReaderSyncScheduler.request(context)
    return resolved
}
