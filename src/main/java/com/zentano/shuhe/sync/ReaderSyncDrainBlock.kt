/*
 * Moves queued sync rows from a target's unbound partition into one account's partition. run first
 * confirms the target is still current, records the account identity and re-keys owner records,
 * then judges each unbound outbox row. A row that fails the ownership test is stored back marked
 * owner_mismatch. Any other row is merged with the account's pending row for the same entity,
 * given a higher revision and queued under the account. Progress counters, segments, book backfill
 * and auth unblocking follow, and a second currency check ends the run.
 */
package com.zentano.shuhe.sync

import android.content.Context
import com.zentano.shuhe.data.db.BookEntity
import com.zentano.shuhe.data.db.ReaderBookOwnerEntity
import com.zentano.shuhe.data.db.ReaderHighlightOwnerEntity
import com.zentano.shuhe.data.db.ReaderIdentityEntity
import com.zentano.shuhe.data.db.ReaderInitialAccountEntity
import com.zentano.shuhe.data.db.ReaderProgressCounterEntity
import com.zentano.shuhe.data.db.ReaderSyncDao
import com.zentano.shuhe.data.db.ShuheDatabase
import org.json.JSONObject
import java.util.UUID

/**
 * stillCurrent is called with the stored context and target at both ends of run, and a false
 * result throws ReaderSyncEngine.TargetChanged.
 */
internal class ReaderSyncDrainBlock(
    private val context: Context,
    private val target: ReaderTarget,
    private val dao: ReaderSyncDao,
    private val db: ShuheDatabase,
    private val account: String,
    private val key: String,
    private val stillCurrent: (Context, ReaderTarget) -> Boolean,
) {
    suspend fun run() {
        // The check runs before any write, so a target that is already stale leaves the database
        // untouched.
        if (!stillCurrent(context, target)) throw ReaderSyncEngine.TargetChanged()
        dao.putIdentity(ReaderIdentityEntity(
                target.endpoint, target.fingerprint, account, System.currentTimeMillis()
            ))
        dao.clearIdentityAttempt(target.endpoint, target.fingerprint)
        // Owner records are re-keyed before the unbound rows are read, so the ownership lookups in
        // the loop see them under this account's key.
        dao.moveInitialAccount(target.unboundKey, key)
        dao.moveBookOwner(target.unboundKey, key)
        dao.moveHighlightOwner(target.unboundKey, key)
        val unbound = dao.unbound(target.endpoint, target.fingerprint)
        dao.claimInitialAccount(ReaderInitialAccountEntity(partitionKey = key))
        // The claim is read back rather than assumed, so unbound books are claimed only when the
        // stored initial account really is this key.
        val existing = dao.initialAccount()
        if (existing?.partitionKey == key) {
            unbound.filter { it.kind == "book" }
                .forEach { dao.claimBook(ReaderBookOwnerEntity(it.fileSha256, key, false)) }
        }
        // Progress moved off the unbound partition claims its book when the book has no owner yet.
        unbound
            .filter { it.kind == "progress" }
            .forEach {
                // Malformed JSON becomes null here, which fails the comparison below, so nothing
                // is claimed.
                val moved = runCatching { JSONObject(it.payload).optString("_local_move_partition") }
                    .getOrNull()
                // A claim needs three things: the row sits in the unbound partition, its move
                // marker names that partition, and the book has no owner yet.
                if (it.partitionKey == target.unboundKey && moved == target.unboundKey &&
                    dao.bookOwner(it.fileSha256) == null
                ) {
                    dao.claimBook(ReaderBookOwnerEntity(it.fileSha256, key, true))
                }
            }
        for (item in unbound) {
            // Looked up before the row moves, because a null owner also decides the highlight
            // claim after the row is queued.
            val highlightOwner = if (item.kind == "highlight") dao.highlightOwner(item.entityUid) else null
            val ownerPartition = if (item.kind == "book_metadata") {
                // A malformed payload gives null, which isNullOrBlank treats the same as no
                // recorded owner.
                runCatching { JSONObject(item.payload).optString("_owner_partition_key") }.getOrNull()
            } else {
                null
            }
            // Decide whether the row may move into this account's partition.
            val allowed = when (item.kind) {
                "progress" -> dao.bookOwner(item.fileSha256)?.partitionKey == key ||
                    ReaderProgressSync.birthProof(JSONObject(item.payload), item.partitionKey, target.deviceUid)
                "highlight" -> when {
                    highlightOwner?.partitionKey == key -> true
                    // Example: an unowned highlight on a book owned by this key is allowed, while
                    // one on a book owned by another partition is blocked.
                    highlightOwner == null -> dao.bookOwner(item.fileSha256)?.partitionKey == key
                    else -> false
                }
                "book_metadata" -> if (!ownerPartition.isNullOrBlank() && ownerPartition != key) {
                    false
                } else {
                    // Metadata is allowed only once this account holds an ack for the book itself.
                    dao.ack(key, "book", item.fileSha256) != null
                }
                else -> true
            }
            if (!allowed) {
                // The row is stored again with its id and partition unchanged, only marked
                // blocked, and it does not move.
                dao.putOutbox(
                    item.copy(
                        blockedReason = "\u8bb0\u5f55\u5c5e\u4e8e\u53e6\u4e00\u8d26\u53f7",
                        blockedCode = "owner_mismatch",
                    )
                )
                continue
            }
            val pending = dao.pending(key, item.kind, item.entityUid)
            val ack = dao.ack(key, item.kind, item.entityUid)
            // On equal updatedAt the pending row stays the newest.
            val newest = if (pending == null || item.updatedAt > pending.updatedAt) item else pending
            val revision = if (item.kind == "progress") {
                // Example: item revision 3, counter 5, pending 4 and ack serverVersion 7 give
                // max(3, 6, 5, 8) = 8.
                maxOf(
                    item.revision,
                    (dao.progressCounter(key, item.entityUid)?.revision ?: 0L) + 1L,
                    (pending?.revision ?: 0L) + 1L,
                    (ack?.serverVersion ?: 0L) + 1L,
                )
            } else if (pending == null && ack == null) {
                item.revision
            } else {
                // Example: item 2, pending 5 and ack revision 3 give max(2, 5) + 1 = 6; this
                // branch reads ack.revision, not serverVersion.
                maxOf(item.revision, maxOf(pending?.revision ?: 0L, ack?.revision ?: 0L)) + 1L
            }
            val payload = if (pending != null && item.kind == "book_metadata") {
                // Merge both metadata edits; the newer row's changes win.
                val older = if (item.updatedAt > pending.updatedAt) pending else item
                val newer = if (older === pending) item else pending
                val olderJson = JSONObject(older.payload)
                val newerJson = JSONObject(newer.payload)
                // The older payload is the base, and each key in the newer "changes" object
                // overwrites the older key of the same name.
                val merged = JSONObject(olderJson.toString())
                val changes = JSONObject(olderJson.optJSONObject("changes")?.toString() ?: "{}")
                newerJson.optJSONObject("changes")?.let { newerChanges ->
                    for (name in newerChanges.keys()) changes.put(name, newerChanges.get(name))
                }
                merged.put("changes", changes).put("client_revision", revision)
                // A mismatch is flagged if the etags differ, or if the etags match but the
                // expected_metadata objects differ.
                if (olderJson.optString("expected_metadata_etag") == newerJson.optString("expected_metadata_etag")) {
                    if (olderJson.optJSONObject("expected_metadata")?.toString() !=
                        newerJson.optJSONObject("expected_metadata")?.toString()
                    ) {
                        merged.put("_baseline_mismatch", true)
                    }
                } else {
                    merged.put("_baseline_mismatch", true)
                }
                // The owner marker is dropped so that it is not queued under the account.
                merged.remove("_owner_partition_key")
                merged.toString()
            } else if (item.kind != "progress" && pending == null && ack == null || item.kind == "book") {
                newest.payload
            } else {
                val json = JSONObject(newest.payload).put("client_revision", revision)
                if (item.kind == "progress" &&
                    ReaderProgressSync.birthProof(json, item.partitionKey, target.deviceUid)
                ) {
                    json.put("_verified_partition", key)
                }
                if (item.kind == "highlight") {
                    // Each drain gives a highlight a fresh mutation_uid, and base_version comes
                    // from the acked server version.
                    json.put("mutation_uid", UUID.randomUUID().toString())
                    if (ack != null) json.put("base_version", ack.serverVersion)
                }
                json.toString()
            }
            // Birth proof is tested on the original item payload, not on the merged one.
            if (item.kind == "progress" &&
                ReaderProgressSync.birthProof(JSONObject(item.payload), item.partitionKey, target.deviceUid)
            ) {
                // Re-tag the local progress row that this queued observation came from.
                val book = db.bookDao().liveByHash(item.fileSha256)
                if (book != null) {
                    val progress = db.progressDao().find(book.id)
                    if (progress != null &&
                        ReaderProgressSync.matchesObservation(
                            progress, JSONObject(item.payload), item.partitionKey, target.deviceUid
                        )
                    ) {
                        // The matching local progress row gets a source key for this account and
                        // device.
                        db.progressDao().upsert(progress.copy(sourceKey = "local:$key:${target.deviceUid}"))
                    }
                }
            }
            // Both source rows are deleted by id and revision before the merged row is written
            // with id reset to 0L.
            if (pending != null) dao.deleteIfRevision(pending.id, pending.revision)
            dao.deleteIfRevision(item.id, item.revision)
            if (item.kind == "progress") {
                val counter = dao.progressCounter(key, item.entityUid)
                // The counter only rises: the stored value is kept if it is already above the new
                // revision.
                dao.putProgressCounter(
                    ReaderProgressCounterEntity(key, item.entityUid, maxOf(revision, counter?.revision ?: 0L))
                )
            }
            // A baseline mismatch overrides any earlier reason; otherwise the pending row's reason
            // comes before the item's.
            val blockedReason = if (item.kind == "book_metadata" &&
                JSONObject(payload).optBoolean("_baseline_mismatch")
            ) {
                "\u5f85\u4e0a\u4f20\u4e66\u76ee\u7684\u7248\u672c\u57fa\u7ebf\u4e0d\u4e00\u81f4\uff0c\u8bf7\u4eba\u5de5\u5904\u7406"
            } else {
                pending?.blockedReason ?: item.blockedReason
            }
            val blockedCode = if (item.kind == "book_metadata" &&
                JSONObject(payload).optBoolean("_baseline_mismatch")
            ) {
                "metadata_baseline_mismatch"
            } else {
                pending?.blockedCode ?: item.blockedCode
            }
            dao.putOutbox(
                newest.copy(
                    id = 0L,
                    partitionKey = key,
                    accountUid = account,
                    revision = revision,
                    payload = payload,
                    blockedReason = blockedReason,
                    blockedCode = blockedCode,
                )
            )
            // An owner is recorded only for highlights that had none, and only after the row has
            // been queued.
            if (allowed && item.kind == "highlight" && highlightOwner == null) {
                dao.claimHighlight(ReaderHighlightOwnerEntity(item.entityUid, key))
            }
        }
        // Keep progress counters at least as high as any progress still left unbound.
        dao.unbound(target.endpoint, target.fingerprint)
            .filter { it.kind == "progress" }
            .forEach {
                // Rows that unbound still returns after the loop raise their own partition's
                // counter, so their revision is not reused later.
                val counter = dao.progressCounter(it.partitionKey, it.entityUid)
                if (counter == null || counter.revision < it.revision) {
                    dao.putProgressCounter(ReaderProgressCounterEntity(it.partitionKey, it.entityUid, it.revision))
                }
            }
        dao.moveSegments(target.unboundKey, key, account)
        // Backfill is queued only when this account holds the initial-account claim.
        if (dao.initialAccount()?.partitionKey == key) {
            val queue = ReaderSyncQueue(context)
            dao.pendingBookHashes(key).forEach { hash ->
                db.bookDao().findByHash(hash)?.let { queueBackfill(queue, it) }
            }
        }
        dao.unblockAuth(target.endpoint, account)
        // This repeats the first check after all the writes, so a target that changed during the
        // drain still ends in TargetChanged.
        if (!stillCurrent(context, target)) throw ReaderSyncEngine.TargetChanged()
    }

    private suspend fun queueBackfill(queue: ReaderSyncQueue, book: BookEntity) {
        // The backfill is stamped with the current wall-clock time.
        queue.backfillLegacyInTransaction(target, book, System.currentTimeMillis())
    }
}
