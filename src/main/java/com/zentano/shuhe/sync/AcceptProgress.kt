/*
 * Settles the server's receipt for one queued reading-position upload against the local outbox and
 * ack tables. It returns without change when the current target differs, the outbox row is gone,
 * or the row's partition has changed. Otherwise the receipt status picks the path. A missing book
 * re-queues the book and fails the row, and an unavailable book fails the row. Applied or
 * duplicate receipts check the echoed position against the sent payload, then record an ack. Stale
 * or conflict receipts store the server's position as the ack. Any mismatch or unknown status
 * throws a corrupt ReaderApiException.
 */
package com.zentano.shuhe.sync

import android.content.Context
import com.zentano.shuhe.data.db.ReaderOutboxEntity
import com.zentano.shuhe.data.db.ReaderAckEntity
import com.zentano.shuhe.data.db.ShuheDatabase
import org.json.JSONObject

internal suspend fun acceptProgress(
    context: Context,
    target: ReaderTarget,
    db: ShuheDatabase,
    row: ReaderOutboxEntity,
    key: String,
    status: String?,
    accepted: Long,
    current: JSONObject?,
) {
    if (ReaderTargets.current(context) != target) return
    val dao = db.readerSyncDao()
    // The row is re-read because its stored revision may be newer than the snapshot in row.
    val entity = dao.pendingById(row.id) ?: return
    if (entity.partitionKey != key) return
    when (status) {
        "missing_book" -> {
            // The stored book ack for this hash is dropped first, and the book is queued again
            // only when a live book with that hash exists.
            dao.deleteAck(key, "book", row.fileSha256)
            val book = db.bookDao().liveByHash(row.fileSha256)
            if (book != null) ReaderSyncQueue(context).enqueueBookInTransaction(
                target,
                book,
                System.currentTimeMillis(),
                null,
            )
            dao.failIfRevision(row.id, row.revision, 0L, "书籍尚未登记", "book_dependency")
            return
        }
        "book_unavailable" -> {
            dao.failIfRevision(
                row.id,
                row.revision,
                0L,
                "云端书籍已不可用",
                "progress_book_unavailable",
            )
            return
        }
        "applied", "duplicate" -> {
            // The server must confirm exactly the revision that was sent; for example,
            // row.revision 5 with accepted 4 throws.
            if (accepted != row.revision) throw ReaderApiException(
                0,
                message = "阅读位置修订确认不匹配",
                corrupt = true,
            )
            val payload = JSONObject(row.payload)
            // Throws IllegalStateException when the receipt carries no current position.
            val cur = checkNotNull(current)
            // The sent payload keeps the device name under the underscore-prefixed key, while the
            // receipt uses the plain key.
            if (cur.opt("device_name") as? String != payload.opt("_device_name") as? String) {
                throw ReaderApiException(
                    0,
                    message = "阅读位置设备名称确认不匹配",
                    corrupt = true,
                )
            }
            // Each listed field must match as an integer, and a field that is null or absent on
            // both sides counts as equal.
            listOf(
                "spine", "offset", "progress_ppm", "observed_at_ms",
                "chapter_page", "chapter_total_pages",
            ).forEach { field ->
                val expected = if (payload.isNull(field)) {
                    null
                } else {
                    ReaderWire.integer(payload.opt(field))
                }
                val actual = if (cur.isNull(field)) {
                    null
                } else {
                    ReaderWire.integer(cur.opt(field))
                }
                if (expected != actual) {
                    throw ReaderApiException(
                        0,
                        message = "阅读位置确认内容不匹配",
                        corrupt = true,
                    )
                }
            }
            // The ack keeps both the server's echoed position and the local payload that produced
            // it.
            dao.putAck(
                ReaderAckEntity(
                    partitionKey = key,
                    kind = "progress",
                    entityUid = row.entityUid,
                    revision = row.revision,
                    serverVersion = accepted,
                    payload = cur.toString(),
                    updatedAt = System.currentTimeMillis(),
                    localSnapshot = row.payload,
                ),
            )
            // If the position was queued again with a newer revision meanwhile, the row stays so
            // that the newer position still uploads.
            if (entity.revision == row.revision) dao.deleteIfRevision(row.id, row.revision)
            return
        }
        "stale", "conflict" -> {
            val previous = dao.ack(key, "progress", row.entityUid)
            // The previous ack's revision is kept, and the server version never moves backwards;
            // accepted 7 against a previous 9 stores 9.
            dao.putAck(
                ReaderAckEntity(
                    partitionKey = key,
                    kind = "progress",
                    entityUid = row.entityUid,
                    revision = previous?.revision ?: 0L,
                    serverVersion = maxOf(accepted, previous?.serverVersion ?: 0L),
                    payload = checkNotNull(current).toString(),
                    updatedAt = System.currentTimeMillis(),
                ),
            )
            // Pending revision 8 against accepted 10 is failed, while pending 11 stays queued.
            if (entity.revision <= accepted) {
                dao.failIfRevision(
                    entity.id,
                    entity.revision,
                    0L,
                    "此设备的云端位置修订已变化，请阅读后重新同步",
                    "progress_$status",
                )
            }
        }
        else -> throw ReaderApiException(
            0,
            message = "阅读位置回执状态未知",
            corrupt = true,
        )
    }
}
