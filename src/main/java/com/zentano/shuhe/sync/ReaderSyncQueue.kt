/*
 * Builds reader-sync outbox rows in Room for opened books, book metadata edits, highlights and
 * reading segments. A row that must not be sent yet is still stored, with a blocked reason and
 * code. bookOpened and changedHighlight resolve the configured target, write the rows, then ask
 * ReaderSyncScheduler for a run; the InTransaction methods leave the transaction to their caller.
 * Every write ends in putInTransaction, which keeps one row per partition, kind and uid. Ack rows
 * hold what the server last accepted, and the book and highlight owner rows decide which partition
 * may queue a given hash or highlight.
 */
package com.zentano.shuhe.sync

import android.content.Context
import androidx.room.withTransaction
import com.zentano.shuhe.data.ContentHash
import com.zentano.shuhe.data.db.BookEntity
import com.zentano.shuhe.data.db.ReaderBookOwnerEntity
import com.zentano.shuhe.data.db.ReaderHighlightOwnerEntity
import com.zentano.shuhe.data.db.ReaderOutboxEntity
import com.zentano.shuhe.data.db.ReaderSegmentEntity
import com.zentano.shuhe.data.db.ShuheDatabase
import java.io.File
import java.util.UUID
import org.json.JSONObject

/** Room write side for reader sync. Enqueueing never waits for the network. */
class ReaderSyncQueue(private val context: Context) {
    /**
     * Shared by every method here, so all reads and writes in one call use the same database and
     * the caller's transaction.
     */
    internal val db = ShuheDatabase.get(context)
    suspend fun bookOpened(
        book: BookEntity
    ) {
        // Without a configured target nothing is queued and the scheduler is not asked.
        val target = ReaderTargets.configured(context) ?: return
        // The stored hash is preferred; otherwise it is computed from the file, and if that also
        // yields null the open is ignored.
        val hash = book.contentHash ?: ContentHash.of(File(book.filePath)) ?: return
        // book keeps the entity as loaded, while current carries the hash computed above when the
        // entity had none.
        val current = if (book.contentHash == null) {
            book.copy(contentHash = hash)
        } else {
            book
        }
        val cover = ReaderCover.encode(book.coverPath)
        val now = System.currentTimeMillis()
        bookOpenedBody(this, book, hash, target, current, now, cover)
        // Requested only after the body has returned.
        ReaderSyncScheduler.request(context)
    }

    // Caller must already be inside a reader Room transaction and supply the target.
    suspend fun enqueueBookInTransaction(
        target: ReaderTarget,
        book: BookEntity,
        now: Long,
        cover: Pair<String, String>?,
    ) {
        // The book is re-read, so its stored contentHash is used rather than the argument's; a
        // book saved without a hash queues nothing.
        val current = db.bookDao().findById(book.id) ?: return
        val hash = current.contentHash ?: return
        val (partition, accountUid) = ReaderTargets.partition(db, target)
        val dao = db.readerSyncDao()
        // An ack means the server already holds this book, so no book row is written, but
        // ownership and backfill below still run.
        val ack = dao.ack(partition, ReaderSyncQueue.BOOK, hash)
        if (ack == null) {
            val existing = dao.pending(partition, ReaderSyncQueue.BOOK, hash)
            // A stored cover is kept as a (mime, data_base64) pair and reused when the caller
            // passes no new cover.
            val existingCover = existing?.let {
                runCatching { JSONObject(it.payload) }.getOrNull()?.optJSONObject("cover")
                    ?.let { cover -> cover.optString("mime") to cover.optString("data_base64") }
            }
            // The earliest first-read time wins: a stored 1000 and now 5000 send 1000, while a
            // stored 0 or missing value sends now.
            val firstReadAt = existing?.let {
                runCatching { JSONObject(it.payload).optLong("first_read_at_ms") }.getOrNull()
            }?.takeIf { it > 0 }
            val payload = ReaderWire.book(
                current, target.deviceUid, firstReadAt?.let { minOf(it, now) } ?: now, cover ?: existingCover,
            )
            // Null when nothing is pending, so putInTransaction derives the revision from the
            // pending and ack rows.
            val nextRevision = existing?.let { if (it.payload == payload) it.revision else it.revision + 1 }
            // An identical payload is not rewritten, so its revision and updatedAt stay as they
            // were.
            if (existing?.payload != payload) {
                putInTransaction(
                    target, partition, accountUid, ReaderSyncQueue.BOOK,
                    hash, hash, payload, existing?.dueAt ?: now,
                    revisionOverride = nextRevision
                )
            }
        }
        val initialAccount = dao.initialAccount()
        // Only the initial account's partition claims the book here.
        if (initialAccount?.partitionKey == partition) {
            dao.claimBook(ReaderBookOwnerEntity(hash, partition, false))
        }
        backfillLegacyInTransaction(target, current, now)
    }

    suspend fun enqueueBookMetadataInTransaction(
        target: ReaderTarget,
        before: BookEntity,
        after: BookEntity,
        now: Long,
    ) {
        // Metadata edits are queued only for books that have a content hash.
        val hash = after.contentHash ?: return
        val (partition, accountUid) = ReaderTargets.partition(db, target)
        val dao = db.readerSyncDao()
        val owner = dao.bookOwner(hash)
        val ownerPartition = owner?.partitionKey
        // A signed-in account does not queue edits for a book that another partition owns.
        if (accountUid != null && ownerPartition != null && ownerPartition != partition) return
        // Without an account, the owner's ack is the baseline, and the owner partition is written
        // into the payload below.
        val baselinePartition = if (accountUid == null && ownerPartition != null) ownerPartition else partition
        // No ack means the server has not accepted the book yet, so the edit is dropped.
        val ack = dao.ack(baselinePartition, ReaderSyncQueue.BOOK, hash) ?: return
        val pending = dao.pending(partition, ReaderSyncQueue.BOOK_METADATA, hash)
        // A pending payload is reused so successive edits merge into one row; the baseline fields
        // are added only when nothing is pending.
        val payload = pending?.runCatching { JSONObject(this.payload) }?.getOrNull()
            ?: JSONObject().put("protocol_version", 1).put("file_sha256", hash)
        if (pending == null) {
            if (accountUid == null && ownerPartition != null) {
                payload.put("_owner_partition_key", ownerPartition)
            }
            val ackTag = ack.metadataEtag
            // The ack's metadata etag is preferred; otherwise the expected values come from the
            // acked payload's title and author, with every other field null.
            when {
                ackTag != null -> payload.put("expected_metadata_etag", ackTag)
                else -> ack.payload?.runCatching { JSONObject(this) }?.getOrNull()?.let { server ->
                    payload.put(
                        "expected_metadata",
                        JSONObject()
                            .put("title", server.optString("title"))
                            .put("author", server.optString("author").ifBlank { null }
                                ?.let {
                                    // Truncate to at most 128 code points.
                                    it.substring(0, it.offsetByCodePoints(0, minOf(128, it.codePointCount(0, it.length))))
                                } ?: JSONObject.NULL)
                            .put("language", JSONObject.NULL)
                            .put("publisher", JSONObject.NULL)
                            .put("identifier", JSONObject.NULL)
                            .put("description", JSONObject.NULL)
                            .put("published_date", JSONObject.NULL)
                    )
                }
            }
        }
        // Each field that differs between before and after overwrites changes, so an edit of title
        // A to B and then back to A leaves title A in changes.
        val changes = payload.optJSONObject("changes") ?: JSONObject()
        val oldFields = metadataFields(before)
        var changed = false
        metadataFields(after).forEach { (field, value) ->
            if (oldFields[field] != value) {
                changes.put(field, value ?: JSONObject.NULL)
                changed = true
            }
        }
        // An edit that changes no field writes nothing and does not bump the revision.
        if (!changed) return
        // Without an etag or expected values the row is still queued, but blocked with
        // metadata_baseline_missing; otherwise the pending row's block is carried over.
        val missingBaseline = ack.metadataEtag == null && !payload.has("expected_metadata")
        payload.put("changes", changes)
        putInTransaction(
            target, partition, accountUid, ReaderSyncQueue.BOOK_METADATA, hash, hash,
            payload.toString(), pending?.dueAt ?: now,
            revisionOverride = pending?.revision?.plus(1),
            blockedReason = if (missingBaseline) {
                "已登记书籍缺少安全更新基线"
            } else {
                pending?.blockedReason
            },
            blockedCode = if (missingBaseline) {
                "metadata_baseline_missing"
            } else {
                pending?.blockedCode
            },
        )
    }

    /**
     * Insertion order fixes the key order of changes, and two null values compare equal, so they
     * count as unchanged.
     */
    private fun metadataFields(book: BookEntity): Map<String, String?> = linkedMapOf(
        "title" to book.title,
        "author" to book.author,
        "language" to book.language,
        "publisher" to book.publisher,
        "identifier" to book.identifier,
        "description" to book.description,
        "published_date" to book.publishedDate,
    )

    // Call only inside the reader transaction after the content hash exists.
    suspend fun backfillLegacyInTransaction(
        target: ReaderTarget,
        book: BookEntity,
        now: Long,
    ) {
        val hash = book.contentHash ?: return
        val (partition, _) = ReaderTargets.partition(db, target)
        val dao = db.readerSyncDao()
        // Runs only for a book owned by this partition that is not yet marked backfilled, so each
        // hash is backfilled at most once per partition.
        val ownership = dao.bookOwner(hash) ?: return
        if (ownership.partitionKey != partition || ownership.backfilled) return
        // Soft-deleted highlights are filtered out, so only live ones are claimed and queued.
        db.highlightDao().allIncludingDeleted()
            .filter { it.bookId == book.id && it.deletedAt == null }
            .forEach { highlight ->
                val uid = ReaderWire.toUuid(highlight.uid)
                dao.claimHighlight(ReaderHighlightOwnerEntity(uid, partition))
                // Highlights that already have a pending or acked row are claimed but not queued
                // again.
                if (dao.pending(partition, ReaderSyncQueue.HIGHLIGHT, uid) == null &&
                    dao.ack(partition, ReaderSyncQueue.HIGHLIGHT, uid) == null
                ) {
                    enqueueHighlightInTransaction(target, highlight.id, now, historical = true)
                }
            }
        dao.markBackfilled(hash, partition)
    }

    suspend fun enqueueHighlightInTransaction(
        target: ReaderTarget?,
        id: Long,
        now: Long = System.currentTimeMillis(),
        historical: Boolean = false,
        newlyCreated: Boolean = false,
    ) {
        // A null target returns at once, so callers may pass the result of
        // ReaderTargets.configured directly.
        target ?: return
        // Lookups include deleted rows, so a deleted highlight still queues its deletion.
        val highlight = db.highlightDao().findIncludingDeleted(id) ?: return
        val book = db.bookDao().findIncludingDeleted(highlight.bookId) ?: return
        val hash = book.contentHash ?: return
        val (partition, accountUid) = ReaderTargets.partition(db, target)
        val highlightUid = ReaderWire.toUuid(highlight.uid)
        val dao = db.readerSyncDao()
        val owner = dao.highlightOwner(highlightUid)
        val bookOwner = dao.bookOwner(hash)
        // An owner row from another partition stops a signed-in account. An unowned highlight is
        // claimed when it is new or its book is owned here. Any other unowned highlight is skipped
        // with an account and queued unclaimed without one.
        when {
            owner != null -> {
                if (owner.partitionKey != partition && accountUid != null) return
            }
            newlyCreated || bookOwner?.partitionKey == partition -> {
                dao.claimHighlight(ReaderHighlightOwnerEntity(highlightUid, partition))
            }
            accountUid != null -> return
            else -> Unit
        }
        // serverOwned is true when the highlight or its book belongs to another partition; then no
        // book row is added for it.
        val serverOwned = !newlyCreated && owner?.partitionKey != partition &&
            (owner != null || (bookOwner != null && bookOwner.partitionKey != partition))
        // The book row is queued first when this partition has neither ack nor pending row for the
        // hash.
        if (!serverOwned && dao.ack(partition, ReaderSyncQueue.BOOK, hash) == null &&
            dao.pending(partition, ReaderSyncQueue.BOOK, hash) == null
        ) {
            val bookPayload = ReaderWire.book(
                book, target.deviceUid, now, null,
            )
            putInTransaction(
                target, partition, accountUid, ReaderSyncQueue.BOOK, hash,
                hash, bookPayload, now,
            )
        }
        val old = dao.pending(partition, ReaderSyncQueue.HIGHLIGHT, highlightUid)
        val ack = dao.ack(partition, ReaderSyncQueue.HIGHLIGHT, highlightUid)
        // One above the higher of the pending and acked revisions: pending 3 and ack 5 give 6.
        val nextRevision = maxOf(old?.revision ?: 0, ack?.revision ?: 0) + 1
        val highlightMutation = UUID.randomUUID().toString()
        var payload = ReaderWire.preserveCaptureContext(
            ReaderWire.highlight(
                highlight, hash, nextRevision, ack?.serverVersion ?: 0,
                highlightMutation,
            ),
            ack?.payload,
        )
        val localSnapshot = ReaderHighlightState.snapshot(highlight, hash).toString()
        var conflict: String? = null
        // A three-way merge runs only when the ack holds a local snapshot and either asks to
        // preserve local state or has a server payload.
        if (ack?.localSnapshot != null && (ack.preserveLocal || ack.payload != null)) {
            val base = JSONObject(ack.localSnapshot)
            val local = JSONObject(localSnapshot)
            // If local state still matches the snapshot, nothing is queued and the ack keeps its
            // preserveLocal flag, because this return comes before putAck.
            if (ack.preserveLocal && ReaderHighlightState.same(local, base)) return
            val current = ack.payload?.runCatching { JSONObject(this) }?.getOrNull()
            // Deleted highlights skip the merge and send their plain payload.
            if (current != null && highlight.deletedAt == null) {
                val merged = ReaderMerge.merge(base, JSONObject(payload), current)
                if (merged != null) {
                    // The merged body keeps this mutation's uid and is sent against the acked
                    // server version.
                    payload = merged.put("client_revision", nextRevision)
                        .put("base_version", ack.serverVersion)
                        .put("mutation_uid", JSONObject(payload).getString("mutation_uid"))
                        .toString()
                } else {
                    // An unmergeable result is stored as conflict JSON, and the row is blocked
                    // below.
                    conflict = JSONObject()
                        .put("status", "conflict")
                        .put("reason", "base_version_mismatch")
                        .put("server_version", ack.serverVersion)
                        .put("current", current)
                        .toString()
                }
            }
            // The ack's flag is cleared and its updatedAt zeroed whether the merge succeeded,
            // conflicted or was skipped.
            dao.putAck(ack.copy(preserveLocal = false, updatedAt = 0))
        }
        val text = highlight.text
        val note = highlight.note
        // Text or note longer than 65,535 code points blocks the row.
        val localTooLarge = text.codePointCount(0, text.length) > 65_535 ||
            (note?.codePointCount(0, note.length) ?: 0) > 65_535
        // Each edit moves the due time 30 seconds past now, so rapid edits keep postponing the
        // send.
        val dueAt = now + ReaderSyncQueue.HIGHLIGHT_DEBOUNCE_MS
        // Precedence is size, then conflict, then the old block; old blocks with a code in
        // CORRECTABLE_CODES are cleared on re-enqueue.
        val localReason = when {
            localTooLarge -> "划线或批注超过光语长度限制"
            conflict != null -> "云端原文或位置已变化，请处理"
            old != null -> old.blockedReason?.takeUnless {
                old.blockedCode in ReaderSyncQueue.CORRECTABLE_CODES
            }
            else -> null
        }
        val localCode = when {
            localTooLarge -> "local_validation"
            conflict != null -> "conflict"
            old != null -> old.blockedCode?.takeUnless { it in ReaderSyncQueue.CORRECTABLE_CODES }
            else -> null
        }
        putInTransaction(
            target,
            partition,
            accountUid,
            ReaderSyncQueue.HIGHLIGHT,
            highlightUid,
            hash,
            payload,
            dueAt,
            revisionOverride = nextRevision,
            blockedReason = localReason,
            blockedCode = localCode,
            localSnapshot = localSnapshot,
        )
        // putInTransaction copies the old row's conflict JSON, so a new conflict is attached
        // afterwards by re-reading the row it wrote.
        conflict?.let {
            dao.pending(partition, ReaderSyncQueue.HIGHLIGHT, highlightUid)?.let { pending ->
                dao.putOutbox(pending.copy(conflictJson = it))
            }
        }
    }

    /**
     * The enqueue runs in its own transaction, and the scheduler is asked only after it commits.
     */
    suspend fun changedHighlight(id: Long) {
        val target = ReaderTargets.configured(context) ?: return
        db.withTransaction { enqueueHighlightInTransaction(target, id) }
        ReaderSyncScheduler.request(context)
    }

    suspend fun enqueueReadingInTransaction(
        segment: ReaderSegmentEntity,
        immediate: Boolean,
    ) {
        val dao = db.readerSyncDao()
        val pending = dao.pending(segment.partitionKey, ReaderSyncQueue.READING, segment.uid)
        val store = NoteStore(context)
        val device = store.deviceUid()
        // Segments without a device uid fall back to the legacy writer, and a filled-in writer is
        // saved back to the segment.
        val writer = segment.deviceUid ?: store.legacyReadingWriter
        val writerSegment = segment.copy(deviceUid = writer)
        if (writerSegment != segment) dao.putSegment(writerSegment)
        // Only the target's endpoint and fingerprint are stored with the queued row.
        val target = ReaderTarget(segment.endpoint, "", segment.tokenFingerprint, device)
        // Without immediate, an existing due time is kept, so later updates do not push it back; a
        // first row waits five minutes.
        val dueAt = if (immediate) {
            System.currentTimeMillis()
        } else {
            pending?.dueAt
                ?: System.currentTimeMillis() + ReaderSyncQueue.READING_PERIOD_MS
        }
        // Rows from an unknown writer or from a different device are queued but blocked.
        val blockedReason = when {
            writer == null -> "历史阅读记录缺少原设备身份证明"
            writer != device -> "阅读记录属于恢复前的设备"
            else -> null
        }
        // The revision comes from the segment, and the payload carries the writer as _device_uid,
        // or JSON null when unknown.
        putInTransaction(
            target,
            segment.partitionKey,
            segment.accountUid,
            ReaderSyncQueue.READING, segment.uid, segment.fileSha256,
            JSONObject(ReaderWire.reading(writerSegment)).put("_device_uid", writer ?: JSONObject.NULL).toString(),
            dueAt, segment.revision,
            blockedReason = blockedReason,
            blockedCode = when {
                writer == null -> "writer_unknown"
                writer != device -> "writer_rotated"
                else -> null
            },
        )
    }

    // Call only inside the reader transaction.
    suspend fun putInTransaction(
        target: ReaderTarget,
        partition: String,
        account: String?,
        kind: String,
        uid: String,
        hash: String,
        payload: String,
        dueAt: Long,
        revisionOverride: Long? = null,
        blockedReason: String? = null,
        blockedCode: String? = null,
        localSnapshot: String? = null,
    ) {
        // Only highlight payloads pass through ReaderNumbers before they are stored.
        val storedPayload = if (kind == ReaderSyncQueue.HIGHLIGHT) {
            ReaderNumbers.applyWireNumber(db, partition, uid, JSONObject(payload)).toString()
        } else {
            payload
        }
        // The limit is 2,097,152 UTF-8 bytes (2 MiB), and an oversized payload overrides any block
        // reason the caller passed.
        val oversized = storedPayload.toByteArray(Charsets.UTF_8).size > 2_097_152
        val dao = db.readerSyncDao()
        val old = dao.pending(partition, kind, uid)
        val ack = dao.ack(partition, kind, uid)
        val nextRevision = revisionOverride ?: (maxOf(old?.revision ?: 0, ack?.revision ?: 0) + 1)
        // The pending row's id is reused so the write replaces it; without a pending row the id is
        // 0.
        dao.putOutbox(
            ReaderOutboxEntity(
                id = old?.id ?: 0,
                partitionKey = partition,
                endpoint = target.endpoint,
                tokenFingerprint = target.fingerprint,
                accountUid = account,
                kind = kind,
                entityUid = uid,
                fileSha256 = hash,
                revision = nextRevision,
                payload = storedPayload,
                dueAt = dueAt,
                updatedAt = System.currentTimeMillis(),
                localSnapshot = localSnapshot,
                blockedReason = if (oversized) "上报内容超过 2 MiB" else blockedReason,
                blockedCode = if (oversized) "payload_too_large" else blockedCode,
                conflictJson = old?.conflictJson,
            ),
        )
    }

    /**
     * CORRECTABLE_CODES are block codes that the next highlight enqueue clears rather than carries
     * over.
     */
    companion object {
        const val HIGHLIGHT_DEBOUNCE_MS = 30_000L
        const val READING_PERIOD_MS = 5 * 60_000L
        const val BOOK = "book"
        const val HIGHLIGHT = "highlight"
        const val READING = "reading"
        const val BOOK_METADATA = "book_metadata"
        const val PROGRESS = "progress"
        val CORRECTABLE_CODES =
            setOf("local_validation", "payload_too_large", "remote_reject", "response_invalid")
    }
}
