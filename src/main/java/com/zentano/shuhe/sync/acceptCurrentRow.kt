/*
 * Settles one outbox row the server has accepted. It first writes or updates the ack record for
 * the row's kind. It then reconciles the outbox entry, deleting it if unchanged or rewriting a
 * newer local edit so that the edit builds on the accepted result. The ack is stored before the
 * outbox is reread, so the later steps can read it.
 */
package com.zentano.shuhe.sync

import android.content.Context

import com.zentano.shuhe.data.db.ReaderAckEntity
import com.zentano.shuhe.data.db.ReaderOutboxEntity
import com.zentano.shuhe.data.db.ReaderSyncDao
import com.zentano.shuhe.data.db.ShuheDatabase

import org.json.JSONObject

/**
 * version is the server version stored in the ack, and it becomes the new base_version for a
 * pending highlight edit.
 */
internal suspend fun acceptCurrentRow(
    row: ReaderOutboxEntity,
    context: Context,
    db: ShuheDatabase,
    target: ReaderTarget,
    key: String,
    result: JSONObject,
    dao: ReaderSyncDao,
    version: Long,
) {
    if (row.kind == "highlight") {
        ReaderNumbers.accept(context, db, target, key, row.entityUid, row.fileSha256, result)
    }
    if (row.kind == "book_metadata") {
        // Metadata confirmations only advance the ETag on the book's existing ack.
        val ack = dao.ack(key, "book", row.fileSha256)
            ?: throw ReaderApiException(0, "书籍登记确认缺失")
        dao.putAck(
            ack.copy(
                metadataEtag = result.getString("metadata_etag"),
                updatedAt = System.currentTimeMillis(),
            ),
        )
    } else {
        val bookId = if (row.kind == "book") result.optString("book_id") else null
        val payload = when (row.kind) {
            "book" -> row.payload
            "highlight" -> ReaderSyncEngine.confirmedHighlightSnapshot(row, result)
            else -> null
        }
        // Only book rows carry a book id, payload and ETag into the ack; a blank ETag is stored as
        // null.
        val etag = if (row.kind == "book") {
            result.optString("metadata_etag").takeUnless { it.isBlank() }
        } else null
        val now = System.currentTimeMillis()
        // Highlight acks keep the full local snapshot, stamped with the locally known number.
        val snapshot = if (row.kind == "highlight") {
            (row.localSnapshot ?: ReaderWire.fullSnapshot(row.payload))?.let { local ->
                val json = JSONObject(local)
                // The uid is matched both as given and with its dashes removed; with no local
                // match, the snapshot is stored without a number.
                db.highlightDao().findByUidAliases(row.entityUid, row.entityUid.replace("-", ""))?.let {
                    json.put("highlight_number", it.number)
                }
                json.toString()
            }
        } else null
        dao.putAck(
            ReaderAckEntity(
                key, row.kind, row.entityUid, row.revision, version, bookId, payload, etag, now, snapshot,
            ),
        )
    }
    if (row.kind == "book") {
        dao.unblockBookDependents(key, row.fileSha256)
    }
    // Reread the row: if its revision still equals the one sent, nothing changed in flight and the
    // row is deleted.
    val current = dao.pendingById(row.id)
    if (current != null && current.revision == row.revision) {
        dao.deleteIfRevision(row.id, row.revision)
        return
    }
    // A newer highlight edit stays queued, rebased on the accepted version. For example, if
    // revision 3 was sent and revision 4 is now pending, revision 4 is rewritten with base_version
    // set to the acked version.
    if (current != null && row.kind == "highlight" && current.partitionKey == key) {
        val confirmedAck = dao.ack(key, "highlight", row.entityUid)
        val rebased = JSONObject(ReaderWire.preserveCaptureContext(current.payload, confirmedAck?.payload))
            .put("base_version", version)
        val numbered = ReaderNumbers.applyWireNumber(db, key, row.entityUid, rebased)
        dao.putOutbox(current.copy(payload = numbered.toString()))
        return
    }
    // Metadata can change while the confirmation is in flight. Keep the newer row and bind its
    // expectation to the freshly accepted ETag.
    if (current != null && row.kind == "book_metadata" && current.partitionKey == key) {
        val expectation = JSONObject(current.payload)
        expectation.remove("expected_metadata")
        expectation.put("expected_metadata_etag", result.getString("metadata_etag"))
        dao.putOutbox(current.copy(payload = expectation.toString()))
    }
}
