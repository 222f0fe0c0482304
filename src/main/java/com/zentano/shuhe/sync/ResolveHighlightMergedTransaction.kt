/*
 * Checks that a pending highlight entry still matches the caller's account key, revision and
 * conflict server version. It then merges the local and server fields, updates the local highlight
 * and requeues the entry with a new payload. Every failed check returns false before the first
 * write, so the row is left unchanged.
 */
package com.zentano.shuhe.sync

import com.zentano.shuhe.data.db.ReaderSyncDao
import com.zentano.shuhe.data.db.ShuheDatabase
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import java.util.UUID

internal suspend fun resolveHighlightMergedTransaction(
    dao: ReaderSyncDao,
    id: Long,
    key: String,
    expectedRevision: Long,
    expectedServerVersion: Long,
    scope: CoroutineScope,
    remoteFields: Set<String>,
    db: ShuheDatabase,
    now: Long,
): Boolean {
    val entry = dao.pendingById(id) ?: return false
    // Revision equality rejects entries edited since the conflict was read: an expected revision
    // of 4 against a stored 5 returns false.
    if (entry.partitionKey != key || entry.kind != "highlight" || entry.revision != expectedRevision) return false
    val conflict = entry.conflictJson?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return false
    // A missing server_version becomes -1, which never matches a nonnegative expected version.
    if ((ReaderWire.integer(conflict.opt("server_version")) ?: -1L) != expectedServerVersion) return false
    val server = conflict.optJSONObject("current") ?: return false
    val payload = runCatching { JSONObject(entry.payload) }.getOrNull() ?: return false
    val record = ReaderMerge.choose(payload, server, remoteFields) ?: return false
    val highlight = db.highlightDao()
        .findByUidAliases(entry.entityUid, entry.entityUid.replace("-", "")) ?: return false
    if (highlight.deletedAt != null) return false
    // The merge is skipped when the book's content hash differs from the file hash stored on the
    // entry.
    if (db.bookDao().findById(highlight.bookId)?.contentHash != entry.fileSha256) return false
    val nextRevision = entry.revision + 1
    val base = JSONObject(record.toString())
        .put("base_version", expectedServerVersion)
        .put("client_revision", nextRevision)
        .put("mutation_uid", UUID.randomUUID().toString())
    val preserved = ReaderSyncEngine.withCloudWireNumber(base, server) ?: return false
    ReaderSyncEngine.updateLocalFromRecord(db, highlight, record, now)
    val wire = ReaderNumbers.applyWireNumber(db, key, entry.entityUid, preserved).toString()
    val row = db.highlightDao().findIncludingDeleted(highlight.id)
    val snapshot = row?.let { ReaderHighlightState.snapshot(it, entry.fileSha256).toString() }
    // Clears the conflict and block state and resets attempts, with retryAt set to now.
    dao.putOutbox(
        entry.copy(
            revision = nextRevision,
            payload = wire,
            retryAt = now,
            blockedReason = null,
            conflictJson = null,
            updatedAt = now,
            localSnapshot = snapshot,
            blockedCode = null,
            attempts = 0,
        ),
    )
    return true
}
