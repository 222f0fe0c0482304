/*
 * Resolves one blocked highlight outbox row by either keeping the cloud copy or rebasing the local
 * mutation onto the server version and requeueing it. All checks and writes run inside one Room
 * transaction, so the row is re-read and compared with the caller's expected revision and server
 * version before anything changes. Returns true only when the row was deleted or requeued. A sync
 * is requested only after a requeue.
 */
package com.zentano.shuhe.sync

import android.content.Context

import androidx.room.withTransaction

import com.zentano.shuhe.data.db.ShuheDatabase

import java.util.UUID

import org.json.JSONObject

internal suspend fun resolveConflict(
    context: Context,
    id: Long,
    keepCloud: Boolean,
    expectedRevision: Long,
    expectedServerVersion: Long
): Boolean {
    // Without a configured target or a stored identity for it, nothing is touched and false is
    // returned.
    val target = ReaderTargets.configured(context) ?: return false
    val database = ShuheDatabase.get(context)
    val dao = database.readerSyncDao()
    val identity = dao.identity(target.endpoint, target.fingerprint) ?: return false
    val accountUid = identity.accountUid
    val accountKey = target.accountKey(accountUid)
    // Only set inside the transaction; any early return there leaves it false.
    var terminal = false
    database.withTransaction {
        val original = dao.pendingById(id) ?: return@withTransaction
        if (original.partitionKey != accountKey || original.kind != "highlight") {
            return@withTransaction
        }
        // A revision mismatch means the row changed after the caller read it, so the decision is
        // dropped.
        if (original.revision != expectedRevision) return@withTransaction
        val conflictJson = original.conflictJson ?: return@withTransaction
        val envelope = runCatching { JSONObject(conflictJson) }.getOrNull()
            ?: return@withTransaction
        // A missing or non-integer server_version becomes -1, which the next check rejects.
        val serverVersion = ReaderWire.integer(envelope.opt("server_version")) ?: -1L
        if (serverVersion < 0L || serverVersion != expectedServerVersion) return@withTransaction
        val reason = envelope.optString("reason")
        val fences = reason == "base_version_mismatch" || reason == "cloud_changed"
        // Overwriting the cloud needs a nonzero server version and one of the two fencing reasons,
        // e.g. reason cloud_changed at version 7 proceeds.
        if (!keepCloud && (serverVersion == 0L || !fences)) {
            return@withTransaction
        }
        if (keepCloud) {
            ReaderSyncEngine.preserveLocalDecision(
                context,
                target,
                database,
                original,
                accountKey,
                envelope.optJSONObject("current"),
                serverVersion,
                true
            )
            // Deletion is tied to the revision read above.
            dao.deleteIfRevision(original.id, original.revision)
            terminal = true
        } else {
            // For example, revision 4 becomes 5, base_version becomes the server version, and a
            // fresh mutation_uid marks a new attempt.
            val revision = original.revision + 1L
            val retry = JSONObject(original.payload)
                .put("base_version", serverVersion)
                .put("client_revision", revision)
                .put("mutation_uid", UUID.randomUUID().toString())
            val rebased = ReaderSyncEngine.withCloudWireNumber(
                retry,
                envelope.optJSONObject("current")
            ) ?: return@withTransaction
            val finalPayload = ReaderNumbers.applyWireNumber(database, accountKey, original.entityUid, rebased)
            // Requeue the rebased mutation with its conflict state cleared.
            dao.putOutbox(
                original.copy(
                    revision = revision,
                    payload = finalPayload.toString(),
                    updatedAt = System.currentTimeMillis(),
                    retryAt = 0L,
                    blockedReason = null,
                    conflictJson = null,
                    blockedCode = null,
                    attempts = 0
                )
            )
            terminal = true
        }
    }
    // Keeping the cloud copy leaves nothing to upload, so only the requeue path requests a sync.
    if (terminal && !keepCloud) {
        ReaderSyncScheduler.request(context)
    }
    return terminal
}
