/*
 * Resolves a pending highlight conflict by keeping both versions and returns whether it did. It
 * finds the configured target and its account identity, then runs keepBothResolved in one Room
 * transaction with a single timestamp. It requests a sync only when that succeeded.
 */
package com.zentano.shuhe.sync

import android.content.Context

import androidx.room.withTransaction

import com.zentano.shuhe.data.db.ShuheDatabase

suspend fun keepBoth(
    context: Context,
    id: Long,
    expectedRevision: Long,
    expectedServerVersion: Long,
): Boolean {
    val target = ReaderTargets.configured(context) ?: return false
    val db = ShuheDatabase.get(context)
    val dao = db.readerSyncDao()
    val accountUid = dao.identity(target.endpoint, target.fingerprint)?.accountUid
        ?: return false
    val partitionKey = target.accountKey(accountUid)
    val now = System.currentTimeMillis()
    val kept = try { db.withTransaction {
        keepBothResolved(
            dao,
            id,
            partitionKey,
            expectedRevision,
            expectedServerVersion,
            db,
            now,
            context,
            target,
        )
    } } catch (e: IllegalStateException) {
        // The check in keepBothResolved throws this, which rolls the whole transaction back.
        false
    }
    if (kept) {
        ReaderSyncScheduler.request(context)
    }
    return kept
}
