/*
 * Closes open reading segments that belong to this device: each is re-saved with its end time set
 * to its last observation and a bumped revision, then enqueued immediately, and a sync run is
 * requested after the transaction.
 */
package com.zentano.shuhe.sync

import android.content.Context
import androidx.room.withTransaction
import com.zentano.shuhe.data.db.ShuheDatabase

object ReaderSyncRecovery {
    suspend fun closeAbandoned(context: Context) {
        val db = ShuheDatabase.get(context)
        val dao = db.readerSyncDao()
        val queue = ReaderSyncQueue(context)
        db.withTransaction {
            val store = NoteStore(context)
            val current = store.deviceUid()
            dao.openSegments().forEach { old ->
                val owner = old.deviceUid ?: store.legacyReadingWriter
                // Segments without a device uid take the legacy writer as owner, and that change
                // is saved before the ownership check, so it also applies to other devices'
                // segments.
                val segment = if (old.deviceUid == owner) old else old.copy(deviceUid = owner).also { dao.putSegment(it) }
                if (segment.deviceUid != current) return@forEach
                val closed = segment.copy(endedAtMs = segment.observedAtMs, revision = segment.revision + 1)
                dao.putSegment(closed)
                queue.enqueueReadingInTransaction(closed, immediate = true)
            }
        }
        ReaderSyncScheduler.request(context)
    }
}
