/*
 * Records one highlight edit inside a Room transaction and hands back a token that can undo it
 * later. `change` runs the caller's mutation, queues the row for reader sync, and snapshots the
 * row before and after the edit, the book's content hash, a `Fence` of sync settings and the
 * outbox, ack and DAV-applied records. `undo` rechecks all of these in a single transaction and
 * restores `before` only if none of them has changed. Only the newest token is kept, so a later
 * `change` or a successful undo makes any earlier token stale.
 */
package com.zentano.shuhe.sync

import android.content.Context
import androidx.room.withTransaction
import com.zentano.shuhe.data.db.DavAppliedEntity
import com.zentano.shuhe.data.db.HighlightEntity
import com.zentano.shuhe.data.db.ReaderAckEntity
import com.zentano.shuhe.data.db.ReaderOutboxEntity
import com.zentano.shuhe.data.db.ShuheDatabase
import com.zentano.shuhe.ui.highlight.HighlightOverlap
import java.util.UUID

/**
 * 单槽划线撤销：恢复旧内容时更新时间只前进，避免时钟回退。
 *
 * Token 只在同步配置、书籍内容 hash、待发与已确认记录都未变时有效；否则撤销失败。
 */
object HighlightUndo {
    /**
     * The single undo slot. Every `change` overwrites it, even with null, and a successful undo
     * clears it, so `undo` only accepts the most recent token.
     */
    @Volatile
    private var latest: Token? = null

    data class Change(val id: Long, val token: Token?)

    data class Token(
        val id: String,
        val before: HighlightEntity?,
        val after: HighlightEntity,
        val hash: String,
        val fence: Fence,
        val pending: ReaderOutboxEntity?,
        val ack: ReaderAckEntity?,
        val davApplied: List<DavAppliedEntity>,
    )

    /**
     * A snapshot of the sync configuration. Data-class equality against a freshly computed fence
     * is how both `change` and `undo` detect a settings change.
     */
    data class Fence(
        val reader: ReaderTarget?,
        val epoch: Long,
        val dav: String,
        val partition: String?,
        val davKey: String,
    )

    suspend fun change(
        context: Context,
        db: ShuheDatabase,
        id: Long? = null,
        mutation: suspend () -> Long,
    ): Change = db.withTransaction {
        val startFence = fence(context, db)
        /**
         * A null id means the mutation creates a row. A non-null id whose row is gone throws,
         * which rolls back the whole transaction.
         */
        val old = id?.let { db.highlightDao().findIncludingDeleted(it) }
            ?: if (id != null) error("划线已不存在")
            else null
        val changedId = mutation()
        ReaderSyncQueue(context).enqueueHighlightInTransaction(startFence.reader, changedId, newlyCreated = old == null)
        val after = requireNotNull(db.highlightDao().findIncludingDeleted(changedId))
        val book = db.bookDao().findIncludingDeleted(after.bookId)
        val hash = book?.contentHash
        /**
         * A token is issued only if the book has a content hash, is not deleted, and the fence did
         * not move during the mutation. The edit must also differ from `old` apart from
         * `updatedAt`. For example, a mutation that only bumps `updatedAt` yields a candidate
         * equal to `old`, so no token is produced.
         */
        val token = hash?.takeIf {
            book?.deletedAt == null && fence(context, db) == startFence && after.copy(updatedAt = old?.updatedAt ?: after.updatedAt)
                .let { candidate -> old == null || candidate != old }
        }?.let {
            Token(
                id = UUID.randomUUID().toString(), before = old, after = after,
                hash = it, fence = startFence,
                pending = startFence.partition?.let { partition ->
                    db.readerSyncDao().pending(
                        partition, "highlight", ReaderWire.toUuid(after.uid)
                    )
                },
                ack = startFence.partition?.let { partition ->
                    db.readerSyncDao().ack(
                        partition, "highlight", ReaderWire.toUuid(after.uid)
                    )
                },
                davApplied = applied(db, startFence, after)
            )
        }
        /**
         * This is assigned even when `token` is null, so an edit that cannot be undone still
         * discards the previous undo.
         */
        latest = token
        Change(changedId, token)
    }

    suspend fun undo(context: Context, db: ShuheDatabase, token: Token): Boolean {
        try {
            val changed = db.withTransaction {
                // Each check below returns false without writing anything. This happens if another
                // change superseded the token, or if the fence, row, book hash, DAV-applied
                // records, outbox entry or ack differ from the snapshot.
                if (latest?.id != token.id) return@withTransaction false
                if (fence(context, db) != token.fence) return@withTransaction false
                val current = db.highlightDao().findIncludingDeleted(token.after.id) ?: return@withTransaction false
                val book = db.bookDao().findIncludingDeleted(current.bookId) ?: return@withTransaction false
                if (current != token.after || book.deletedAt != null || book.contentHash != token.hash)
                    return@withTransaction false
                if (applied(db, token.fence, current) != token.davApplied)
                    return@withTransaction false
                val partition = token.fence.partition
                if (partition != null) {
                    val wire = ReaderWire.toUuid(current.uid)
                    if (db.readerSyncDao().pending(partition, "highlight", wire) != token.pending)
                        return@withTransaction false
                    if (db.readerSyncDao().ack(partition, "highlight", wire) != token.ack)
                        return@withTransaction false
                }
                val before = token.before
                // The timestamp only moves forward. For example, a clock reading 1000 with
                // `current.updatedAt` at 1500 gives 1501.
                val updatedAt = maxOf(System.currentTimeMillis(), current.updatedAt + 1)
                // No `before` means the change created the row, so undoing it soft-deletes the
                // row.
                if (before == null) db.highlightDao().markDeleted(current.id, updatedAt)
                else {
                    // Reviving a deleted highlight is refused if its old range would overlap
                    // another highlight in the same book.
                    if (current.deletedAt != null && before.deletedAt == null && HighlightOverlap.find(
                            db.highlightDao().forBook(current.bookId).filterNot { it.id == current.id },
                            before.spineIndex, before.startOffset, before.endOffset
                        ) != null
                    ) return@withTransaction false
                    db.highlightDao().updateFromDavV2(
                        current.id, before.spineIndex, before.startOffset, before.endOffset,
                        before.color, before.style, before.text, before.note, before.chapterTitle,
                        before.deletedAt, updatedAt
                    )
                }
                ReaderSyncQueue(context).enqueueHighlightInTransaction(token.fence.reader, current.id)
                // A fence change during the writes throws, which rolls back the transaction. The
                // catch below turns this into false.
                if (fence(context, db) != token.fence) throw Invalidated()
                latest = null
                true
            }
            // Scheduling happens only after the transaction has committed, and only when a reader
            // target was configured.
            if (changed && token.fence.reader != null) ReaderSyncScheduler.request(context)
            return changed
        } catch (_: Invalidated) {
            return false
        }
    }

    private class Invalidated : RuntimeException()

    private suspend fun fence(context: Context, db: ShuheDatabase): Fence {
        val reader = ReaderTargets.configured(context)
        val partition = reader?.let { ReaderTargets.partition(db, it).first }
        val account = reader?.let { db.readerSyncDao().identity(it.endpoint, it.fingerprint)?.accountUid }
        val sync = SyncStore(context)
        return Fence(
            reader, NoteStore(context).configurationEpoch, sync.fullFingerprint(), partition,
            sync.targetKey(if (sync.source == "note") account else null)
        )
    }

    /**
     * Looks up DAV-applied rows under both the raw uid and its `ReaderWire.toUuid` form.
     * `distinct` avoids querying twice when the two forms are equal.
     */
    private suspend fun applied(
        db: ShuheDatabase,
        fence: Fence,
        row: HighlightEntity,
    ): List<DavAppliedEntity> = listOf(row.uid, ReaderWire.toUuid(row.uid)).distinct()
        .mapNotNull { uid -> db.davSyncDao().appliedOne(fence.davKey, "highlight", uid) }
}
