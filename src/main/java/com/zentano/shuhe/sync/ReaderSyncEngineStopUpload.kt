/*
 * Cancels one pending upload only if the configured target and the caller's expected revision
 * still match, and re-checks the target inside the transaction both before and after the delete.
 */
package com.zentano.shuhe.sync

import android.content.Context
import androidx.room.withTransaction
import com.zentano.shuhe.data.db.ShuheDatabase

internal suspend fun stopUploadBody(
    context: Context,
    id: Long,
    expectedRevision: Long
): Boolean {
    val target = ReaderTargets.configured(context) ?: return false; val db = ShuheDatabase.get(context); val dao = db.readerSyncDao()
    val identity = dao.identity(target.endpoint, target.fingerprint)
    // A bound account uses its own partition key; with no identity row or account uid, the unbound
    // key applies.
    val key = identity?.accountUid?.let { target.accountKey(it) } ?: target.unboundKey
    return db.withTransaction {
        if (ReaderTargets.configured(context) != target) return@withTransaction false
        val current = dao.pendingById(id) ?: return@withTransaction false
        if (current.revision != expectedRevision || current.partitionKey != key) false else {
            // Highlight rows go through preserveLocalDecision before their pending row is removed.
            if (current.kind == "highlight") {
                ReaderSyncEngine.preserveLocalDecision(context, target, db, current, key, null, 0L, false)
            }
            (dao.deleteIfRevision(current.id, current.revision) > 0).also {
                check(ReaderTargets.configured(context) == target)
            }
        }
    }
}
