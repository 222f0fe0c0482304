/*
 * Resolves the configured reader target and the account stored for it, then runs adoptCloudRecord
 * inside one Room transaction so its checks and writes commit together.
 */
package com.zentano.shuhe.sync

import android.content.Context

import androidx.room.withTransaction

import com.zentano.shuhe.data.db.ShuheDatabase

suspend fun adoptCloud(
    context: Context,
    id: Long,
    expectedRevision: Long,
    expectedServerVersion: Long,
): Boolean {
    // No configured target, or no identity for its endpoint and fingerprint, returns false before
    // any transaction starts.
    val target = ReaderTargets.configured(context) ?: return false
    val database = ShuheDatabase.get(context)
    val dao = database.readerSyncDao()
    val account = dao.identity(target.endpoint, target.fingerprint)?.accountUid ?: return false
    return database.withTransaction {
        adoptCloudRecord(
            dao,
            id,
            target.accountKey(account),
            expectedRevision,
            expectedServerVersion,
            database,
            System.currentTimeMillis(),
            context,
            target,
        )
    }
}
