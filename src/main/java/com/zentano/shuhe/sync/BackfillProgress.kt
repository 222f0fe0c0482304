/*
 * Decides whether a book's local reading position should be queued for upload. It rechecks the
 * target, the book and the stored position before calling ReaderProgressSync.enqueue.
 */
package com.zentano.shuhe.sync

import android.content.Context
import com.zentano.shuhe.data.db.BookEntity
import com.zentano.shuhe.data.db.ProgressEntity
import com.zentano.shuhe.data.db.ReaderSyncDao
import com.zentano.shuhe.data.db.ShuheDatabase

/** Queues the local position when nothing is pending for it, provided target, book and position are unchanged. */
@Suppress("NestedBlockDepth")
internal suspend fun backfillProgress(
    dao: ReaderSyncDao,
    key: String,
    uid: String,
    context: Context,
    target: ReaderTarget,
    db: ShuheDatabase,
    book: BookEntity,
    position: ProgressEntity,
    ppm: Int,
) {
    // The ack is read before the checks, so it reflects the state at the time of entry.
    val acknowledged = dao.ack(key, "progress", uid)
    if (ReaderTargets.current(context) != target || db.bookDao().findById(book.id) == null) {
        return
    }
    val current = db.progressDao().find(book.id)
    // If the stored progress differs from the position the caller passed in, nothing is queued.
    if (current != position) return
    // Enqueues only when nothing is pending for this uid and the position was either never
    // acknowledged or hasNewLocalMove reports a move since the ack.
    if (dao.pending(key, "progress", uid) == null &&
        (acknowledged == null ||
            ReaderProgressSync.hasNewLocalMove(position, acknowledged, key, target.deviceUid))
    ) {
        ReaderProgressSync.enqueue(context, db, book, position, ppm)
    }
}
