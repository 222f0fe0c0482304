/*
 * Stores a minimal ack for the row, then removes the row from the outbox.
 */
package com.zentano.shuhe.sync

import com.zentano.shuhe.data.db.ReaderAckEntity
import com.zentano.shuhe.data.db.ReaderOutboxEntity
import com.zentano.shuhe.data.db.ReaderSyncDao

internal suspend fun ackAndDeleteRow(
    dao: ReaderSyncDao,
    key: String,
    row: ReaderOutboxEntity,
): Int {
    dao.putAck(
        ReaderAckEntity(
            key, row.kind, row.entityUid, row.revision,
            updatedAt = System.currentTimeMillis(),
        ),
    )
    // Deletion depends on the revision still matching, so a row edited meanwhile stays queued; the
    // call's result is returned.
    return dao.deleteIfRevision(row.id, row.revision)
}
