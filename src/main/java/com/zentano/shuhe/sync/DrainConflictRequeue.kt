/*
 * Unblocks a conflict-blocked outbox row so the drain can retry it, but only while the drain
 * target is still current.
 */
package com.zentano.shuhe.sync

import android.content.Context

import com.zentano.shuhe.data.db.ReaderOutboxEntity
import com.zentano.shuhe.data.db.ReaderSyncDao

internal suspend fun drainConflictRequeue(
    dao: ReaderSyncDao,
    row: ReaderOutboxEntity,
    key: String,
    context: Context,
    target: ReaderTarget
) {
    if (!drainStillCurrent(context, target)) return
    val entity = dao.pendingById(row.id) ?: return
    // Revision, payload and partition must still match the snapshot, and the block must be a
    // conflict; otherwise nothing is written.
    if (entity.revision != row.revision || entity.payload != row.payload ||
        entity.partitionKey != key || entity.blockedCode != "conflict"
    ) return
    // 解除冲突阻断并让该行尽快重新排队
    dao.putOutbox(
        entity.copy(
            dueAt = minOf(entity.dueAt, System.currentTimeMillis()),
            blockedCode = null,
            blockedReason = null
        )
    )
}
