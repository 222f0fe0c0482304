/*
 * Queues a one-time initial upload of the library's books and reading segments for one sync
 * partition, then marks that partition's backfill complete. Sessions, highlights and eligible
 * segments are loaded up front. Books are enqueued first, each with its earliest activity time,
 * then segments whose acknowledged revision lags. Each write runs in its own transaction that
 * rechecks the account's partition key and the current target.
 */
package com.zentano.shuhe.sync

import android.content.Context

import androidx.room.withTransaction

import com.zentano.shuhe.data.ContentHash
import com.zentano.shuhe.data.db.ReaderSegmentEntity
import com.zentano.shuhe.data.db.ShuheDatabase

import java.io.File

object ReaderInitialBackfill {
    /**
     * Inclusive millisecond bounds applied to every timestamp read here; records outside them are
     * dropped.
     */
    private const val MIN_TIME = 1000L
    private const val MAX_TIME = 2147483647000L

    /**
     * A null endedAtMs passes because the let yields null, which is not false. localDate is
     * checked for shape only, so "9999-99-99" passes.
     */
    internal fun eligibleSegment(segment: ReaderSegmentEntity): Boolean =
        segment.startedAtMs in MIN_TIME..MAX_TIME &&
            segment.startedAtMs <= segment.observedAtMs &&
            segment.observedAtMs <= MAX_TIME &&
            segment.endedAtMs?.let { it <= segment.observedAtMs && segment.startedAtMs <= it } != false &&
            // Duration of at most 26 hours.
            segment.durationMs in 0..<93_600_001 &&
            segment.timezone.isNotBlank() &&
            segment.localDate.matches(Regex("\\d{4}-\\d{2}-\\d{2}"))

    suspend fun enqueue(
        context: Context,
        db: ShuheDatabase,
        target: ReaderTarget,
        key: String,
    ) {
        val dao = db.readerSyncDao()
        val account = dao.initialAccount() ?: return
        // Returns without work when there is no account, the key differs, or backfill already
        // finished.
        if (account.partitionKey != key || account.backfillCompleted) return
        val sessions = db.readingSessionDao().all()
            .filter { it.bookHash != null && it.startedAt in MIN_TIME..MAX_TIME }
            .groupBy { it.bookHash!! }
        val highlights = db.highlightDao().allIncludingDeleted()
            .filter { it.deletedAt == null && it.createdAt in MIN_TIME..MAX_TIME }
            .groupBy { it.bookId }
        val segments = dao.segmentsForPartition(key)
            .filter(::eligibleSegment)
        val grouped = segments.groupBy { it.fileSha256 }
        val queue = ReaderSyncQueue(context)
        db.bookDao().allIncludingDeleted()
            .filter { it.deletedAt == null }
            .forEach { book ->
                if (ReaderTargets.current(context) != target) return
                // Falls back to hashing the file; a book with no obtainable hash is skipped.
                val hash = book.contentHash ?: ContentHash.of(File(book.filePath)) ?: return@forEach
                // Earliest known reading activity for the book.
                val firstRead = (
                    sessions[hash].orEmpty().map { it.startedAt } +
                        highlights[book.id].orEmpty().map { it.createdAt } +
                        grouped[hash].orEmpty().map { it.startedAtMs }
                    ).minOrNull() ?: return@forEach
                val cover = ReaderCover.encode(book.coverPath)
                db.withTransaction {
                    val current = dao.initialAccount()
                    // The account or target may have changed since the reads above.
                    if (
                        current?.partitionKey != key ||
                        ReaderTargets.current(context) != target
                    ) return@withTransaction
                    val liveBook = db.bookDao().findById(book.id)
                        ?: return@withTransaction
                    // Stores the computed hash only if still missing; the copy carries it into the
                    // queue either way.
                    if (liveBook.contentHash == null) db.bookDao().updateHash(book.id, hash)
                    queue.enqueueBookInTransaction(target, liveBook.copy(contentHash = hash), firstRead, cover)
                }
            }
        segments.forEach { segment ->
            if (ReaderTargets.current(context) != target) return
            db.withTransaction {
                val current = dao.initialAccount()
                if (current?.partitionKey != key || ReaderTargets.current(context) != target) {
                    return@withTransaction
                }
                db.bookDao().liveByHash(segment.fileSha256)
                    ?: return@withTransaction
                // Skips segments already pending; otherwise enqueues when the acknowledged
                // revision (0 if none) is lower, e.g. 2 against 3.
                if (dao.pending(key, "reading", segment.uid) != null) return@withTransaction
                val acknowledged = dao.ack(key, "reading", segment.uid)?.revision ?: 0L
                if (acknowledged < segment.revision) {
                    queue.enqueueReadingInTransaction(segment, true)
                }
            }
        }
        db.withTransaction {
            if (ReaderTargets.current(context) != target) return@withTransaction
            // Completion is recorded even if some books or segments were skipped.
            if (dao.initialAccount()?.partitionKey == key) dao.completeInitialBackfill(key)
        }
    }
}
