package com.zentano.shuhe.sync

import android.content.Context

import com.zentano.shuhe.data.db.ReaderSyncDao
import com.zentano.shuhe.data.db.ShuheDatabase
import com.zentano.shuhe.data.db.newUid

import org.json.JSONObject

/**
 * Returns false without changing anything when the conflict no longer matches what the caller saw,
 * or the local highlight or its book is missing or mismatched.
 */
internal suspend fun keepBothResolved(
    dao: ReaderSyncDao,
    id: Long,
    key: String,
    expectedRevision: Long,
    expectedServerVersion: Long,
    db: ShuheDatabase,
    now: Long,
    context: Context,
    target: ReaderTarget,
): Boolean {
    val candidate = dao.pendingById(id) ?: return false
    // The row must still be the same highlight conflict in this partition at the expected
    // revision.
    if (candidate.partitionKey != key ||
        candidate.kind != "highlight" ||
        candidate.revision != expectedRevision
    ) return false
    val conflict = candidate.conflictJson
        ?: return false
    val envelope = runCatching {
        JSONObject(conflict)
    }.getOrNull() ?: return false
    // A missing server_version reads as -1.
    val serverVersion = ReaderWire.integer(envelope.opt("server_version")) ?: -1L
    if (serverVersion != expectedServerVersion) return false
    val current = envelope.optJSONObject("current")
        ?: return false
    // Only a cloud upsert can replace the local highlight here.
    if (current.optString("operation") != "upsert") return false
    // Matches the uid with or without dashes.
    val local = db.highlightDao()
        .findByUidAliases(candidate.entityUid, candidate.entityUid.replace("-", ""))
        ?: return false
    if (local.deletedAt != null) return false
    val book = db.bookDao().findById(local.bookId)
    // The highlight's book must still have the file hash the conflict was recorded against.
    if (book?.contentHash != candidate.fileSha256) return false
    // Keep the local highlight as a new, unsynced copy before the cloud version replaces it
    val forkUid = newUid()
    // Id 0 lets the insert assign a new row; the copy gets its own number, never the original's.
    val fork = local.copy(
        id = 0,
        uid = forkUid,
        number = 0,
        numberConfirmed = false,
        createdAt = now,
        updatedAt = now,
    )
    val forkId = db.highlightDao().insert(fork)
    val queue = ReaderSyncQueue(context)
    queue.enqueueHighlightInTransaction(target, forkId, now, newlyCreated = true)
    val applied = ReaderSyncEngine.applyCloudRecord(db, local, current, now)
    // Throwing rolls back the fork and its queue entry with the rest of the transaction.
    check(applied) { "云端划线无法应用" }
    ReaderSyncEngine.ackCloud(
        context,
        target,
        db,
        dao,
        key,
        candidate,
        current,
        serverVersion,
        now,
    )
    return true
}
