/*
 * Saves edited book metadata on the IO dispatcher inside one Room transaction. It reloads the row,
 * writes the fields with a strictly increasing timestamp, and queues a sync entry only when the
 * book has a content hash and a reader target is configured. A sync run is requested afterwards in
 * every case.
 */
package com.zentano.shuhe.data

import android.content.Context
import androidx.room.withTransaction
import com.zentano.shuhe.data.db.BookEntity
import com.zentano.shuhe.data.db.ShuheDatabase
import com.zentano.shuhe.data.model.EditableBookInfo
import com.zentano.shuhe.sync.ReaderSyncQueue
import com.zentano.shuhe.sync.ReaderSyncScheduler
import com.zentano.shuhe.sync.ReaderTargets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BookInfoRepository(private val context: Context) {
    suspend fun save(bookId: Long, draft: EditableBookInfo): BookEntity = withContext(Dispatchers.IO) {
        val normalized = draft.normalized()
        // An empty normalized title throws IllegalArgumentException before any database access.
        require(normalized.title.isNotEmpty())

        val database = ShuheDatabase.get(context)
        val target = ReaderTargets.configured(context)
        val saved = database.withTransaction {
            val current = requireNotNull(database.bookDao().findById(bookId)) { "书籍已被移除" }
            // An unchanged draft returns the stored row, so its timestamp and the sync queue stay
            // untouched.
            if (normalized == EditableBookInfo.from(current)) return@withTransaction current

            // The timestamp stays above both stored times even if the clock lags: now 100,
            // updatedAt 150 and addedAt 90 give 151.
            val timestamp = maxOf(System.currentTimeMillis(), current.updatedAt + 1, current.addedAt + 1)
            database.bookDao().updateInfo(
                bookId,
                normalized.title,
                normalized.author,
                normalized.publisher,
                normalized.publishedDate,
                normalized.identifier,
                normalized.language,
                normalized.description,
                timestamp,
            )
            val edited = requireNotNull(database.bookDao().findById(bookId))
            val hash = edited.contentHash ?: return@withTransaction edited
            if (target == null) return@withTransaction edited

            val partition = ReaderTargets.partition(database, target).first
            val queue = ReaderSyncQueue(context)
            val book = database.readerSyncDao().pending(partition, "book", hash)
            // If a whole-book entry is still pending with no ack, the full book is enqueued again;
            // otherwise only the metadata change from current to edited is queued.
            if (book != null && database.readerSyncDao().ack(partition, "book", hash) == null) {
                queue.enqueueBookInTransaction(target, edited, timestamp, null)
            } else {
                queue.enqueueBookMetadataInTransaction(target, current, edited, timestamp)
            }
            edited
        }

        ReaderSyncScheduler.request(context)
        saved
    }
}
