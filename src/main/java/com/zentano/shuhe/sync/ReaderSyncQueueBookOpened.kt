/*
 * Stores the content hash only if the book has none yet, and enqueues the book inside the same
 * transaction, so either both changes persist or neither does.
 */
package com.zentano.shuhe.sync

import androidx.room.withTransaction
import com.zentano.shuhe.data.db.BookEntity

internal suspend fun bookOpenedBody(
    queue: ReaderSyncQueue,
    book: BookEntity,
    hash: String,
    target: ReaderTarget,
    current: BookEntity,
    now: Long,
    cover: Pair<String, String>?
): Unit = queue.db.withTransaction {
    if (book.contentHash == null) queue.db.bookDao().updateHash(book.id, hash)
    queue.enqueueBookInTransaction(target, current, now, cover)
}
