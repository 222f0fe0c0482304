/*
 * Applies a batch of cloud highlight rows to one book under one partition key. For each row it
 * decides whether to restore a missing highlight, acknowledge matching content, merge a newer
 * cloud version, or queue a conflict. It first confirms that the sync target is unchanged and that
 * the hash still resolves to the same live, eligible book. Each row is then matched to a local
 * highlight, checked against its owner and ack record, and compared with the local snapshot and
 * the last acked snapshot. The changed and issues refs are shared counters that are incremented in
 * place and returned as a pair.
 */
package com.zentano.shuhe.sync

import android.content.Context
import com.zentano.shuhe.data.db.BookEntity
import com.zentano.shuhe.data.db.ReaderAckEntity
import com.zentano.shuhe.data.db.ReaderSyncDao
import com.zentano.shuhe.data.db.ShuheDatabase
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import kotlin.jvm.internal.Ref

/**
 * Returns the two refs' values, so the counts include anything the caller had already stored in
 * them, while an early 0 to 0 ignores those values.
 */
internal suspend fun applyReaderRows(
    context: Context,
    target: ReaderTarget,
    db: ShuheDatabase,
    hash: String,
    book: BookEntity,
    key: String,
    rows: JSONArray,
    restore: ReaderHighlightRestore,
    changed: Ref.IntRef,
    dao: ReaderSyncDao,
    account: String,
    issues: Ref.IntRef,
): Pair<Int, Int> {
    // Cancellation is checked once, before any row is read, not per row.
    currentCoroutineContext().ensureActive()
    // Throws instead of returning, so a target switch aborts the whole batch rather than writing
    // rows under the old configuration.
    if (ReaderTargets.current(context) != target) error("同步配置已变化")
    // A book that is no longer live, or a hash that now maps to a different id, yields 0 to 0 with
    // no rows applied.
    val currentBook = db.bookDao().liveByHash(hash) ?: return 0 to 0
    if (currentBook.id != book.id) return 0 to 0
    if (!ReaderHighlightReconcile.eligible(db, key, currentBook)) return 0 to 0
    for (index in 0 until rows.length()) {
        val payload = rows.getJSONObject(index)
        val uid = payload.getString("highlight_uid")
        // Also tries the uid with hyphens stripped, so a cloud uid "a-b" matches a local row
        // stored as "ab".
        val local = db.highlightDao().findByUidAliases(uid, uid.replace("-", ""))
        if (local == null) {
            // Only a true result from restore counts as a change.
            if (restore.materializeMissing(db, target, key, currentBook, payload)) changed.element++
            continue
        }
        if (local.bookId != book.id) continue
        val owner = dao.highlightOwner(uid)
        // A null owner gives a null partition key, which never equals key, so such rows are
        // skipped.
        if (owner?.partitionKey != key) continue
        // Throws if server_version is missing or not an integer, which aborts the remaining rows.
        val version = requireNotNull(ReaderWire.integer(payload.opt("server_version")))
        val ack = dao.ack(key, "highlight", uid)
        // Only versions below the ack are skipped; with ack 5, a row at version 5 still continues.
        if (ack != null && version < ack.serverVersion) continue
        val snapshot = ReaderHighlightState.snapshot(local, hash)
        // When local is preserved and still equals the stored local snapshot, only the number is
        // accepted and the ack advanced, keeping that snapshot but with the latest
        // highlight_number.
        if (ack?.preserveLocal == true) {
            val localSnapshot = ack.localSnapshot?.let { JSONObject(it) }
            if (localSnapshot != null && ReaderHighlightState.same(snapshot, localSnapshot)) {
                ReaderNumbers.accept(context, db, target, key, uid, hash, payload)
                val latest = requireNotNull(db.highlightDao().findIncludingDeleted(local.id))
                val updatedLocal = JSONObject(ack.localSnapshot!!).put("highlight_number", latest.number)
                dao.putAck(ack.copy(serverVersion = version, payload = payload.toString(), updatedAt = System.currentTimeMillis(), localSnapshot = updatedLocal.toString()))
                continue
            }
        }
        if (local.deletedAt != null) {
            // A cloud delete of a locally deleted highlight: record it once nothing local is pending.
                if (ack != null && ack.serverVersion > 0L && version == ack.serverVersion &&
                    !ack.preserveLocal && ReaderWire.fullSnapshot(ack.localSnapshot) == null &&
                    payload.optString("operation") == "delete" && !payload.optBoolean("delete_retained", false)
                ) {
                val previousPayload = ack.payload?.let { runCatching { JSONObject(it) }.getOrNull() }
                // Skips when the prior payload cannot be parsed, was a non-delete or a retained
                // delete, or when key is not this account's key; a null prior operation is not
                // skipped.
                if (
                    ack.payload != null && (
                        previousPayload == null ||
                            (!previousPayload.isNull("operation") &&
                                previousPayload.optString("operation") != "delete") ||
                            previousPayload.optBoolean("delete_retained", false)
                        ) ||
                    key != target.accountKey(account)
                ) continue
                // Also requires the endpoint identity to belong to this account and no pending
                // entry under either the bound or the unbound key.
                if (
                    dao.identity(target.endpoint, target.fingerprint)?.accountUid != account ||
                    dao.pending(key, "highlight", uid) != null ||
                    dao.pending(target.unboundKey, "highlight", uid) != null
                ) continue
                dao.putAck(
                    ack.copy(
                        payload = payload.toString(),
                        updatedAt = System.currentTimeMillis(),
                        localSnapshot = snapshot.toString(),
                    ),
                )
            }
            // A deleted local highlight goes no further, whether or not its ack was updated.
            continue
        }
        val outbox = dao.pending(key, "highlight", uid)
        if (outbox?.blockedReason != null) continue
        // Falls back to 0 when there is no outbox entry, no payload, or no integer base_version.
        val pendingBase = outbox?.payload?.let {
            ReaderWire.integer(JSONObject(it).opt("base_version")) ?: 0L
        } ?: 0L
        // Uses the acked payload only when it equals the current local state.
        val ackSnapshot = ack?.localSnapshot?.let { JSONObject(it) }
            ?: ack?.payload?.let { JSONObject(it) }?.takeIf { ReaderHighlightState.same(snapshot, it) }
        if (outbox != null) {
            // Reconciles only when the cloud version is above both the ack and the outbox base:
            // with ack 3 and base 4, version 5 reconciles and version 4 does not.
            if (version > maxOf(ack?.serverVersion ?: 0L, pendingBase) &&
                !ReaderSyncEngine.reconcileConflict(context, db, outbox, key, payload, version, target)
            ) {
                issues.element++
            }
            continue
        }
        // With no ack, or an unchanged local state, cloud content equal to local is only
        // acknowledged; a missing ack starts at version 0.
        if (ack == null || !ack.preserveLocal && (ackSnapshot == null || ReaderHighlightState.same(snapshot, ackSnapshot))) {
            if (ReaderHighlightState.same(snapshot, payload)) {
                ReaderNumbers.accept(context, db, target, key, uid, hash, payload)
                val latest = requireNotNull(db.highlightDao().findIncludingDeleted(local.id))
                dao.putAck((ack ?: ReaderAckEntity(key, "highlight", uid, 0L, updatedAt = 0L)).copy(serverVersion = version, payload = payload.toString(), updatedAt = System.currentTimeMillis(), localSnapshot = ReaderHighlightState.snapshot(latest, hash).toString()))
                continue
            }
        }
        // When local is unchanged since the ack, a newer version is merged, or a delete is taken
        // whole; a null merge falls through to the conflict path.
        if (ack != null && ackSnapshot != null && !ack.preserveLocal && ReaderHighlightState.same(snapshot, ackSnapshot)) {
            if (version <= ack.serverVersion) continue
            val merged = if (payload.optString("operation") == "delete") {
                payload
            } else {
                ReaderMerge.merge(ackSnapshot, snapshot, payload)
            }
            if (merged != null) {
                ReaderNumbers.accept(context, db, target, key, uid, hash, payload)
                if (ReaderSyncEngine.applyCloudRecord(db, local, merged, System.currentTimeMillis())) {
                    // The row is read again after applying, so the ack stores the saved state
                    // rather than the pre-merge one.
                    val latest = requireNotNull(db.highlightDao().findIncludingDeleted(local.id))
                    dao.putAck(ack.copy(serverVersion = version, payload = payload.toString(), updatedAt = System.currentTimeMillis(), localSnapshot = ReaderHighlightState.snapshot(latest, hash).toString()))
                    changed.element++
                }
                continue
            }
        }
        // Local and cloud changes diverge: queue a blocked conflict record and hand it to the engine.
        val base = ack?.revision ?: 0L
        // A missing or negative acked revision gives 1; revision 4 gives 5.
        val clientRevision = maxOf(base, 0L) + 1L
        val serverBase = ack?.serverVersion ?: 0L
        val mutationUid = UUID.randomUUID().toString()
        val staging = ReaderWire.highlight(local, hash, clientRevision, serverBase, mutationUid)
        val queue = ReaderSyncQueue(context)
        queue.putInTransaction(
            target,
            key,
            account,
            "highlight",
            uid,
            hash,
            staging,
            System.currentTimeMillis(),
            clientRevision,
            "云端划线已变化，请处理",
            "conflict",
            snapshot.toString(),
        )
        // Reads back the entry just queued and throws if it is absent; a failed reconcile counts
        // one issue.
        val queued = requireNotNull(dao.pending(key, "highlight", uid))
        if (!ReaderSyncEngine.reconcileConflict(context, db, queued, key, payload, version, target)) issues.element++
    }
    // Checked again after the loop, so a target change during the batch raises an error even
    // though rows were already written.
    if (ReaderTargets.current(context) != target) error("同步配置已变化")
    return changed.element to issues.element
}
