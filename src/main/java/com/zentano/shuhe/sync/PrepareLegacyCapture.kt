/*
 * Stores the ack with its snapshot payload and merges capture context into an outbox row, but only
 * while that row is still the same pending entry for the current target and partition; otherwise
 * it returns null. An unchanged payload returns the row as it is, and a changed one is saved under
 * the next revision.
 */
package com.zentano.shuhe.sync

import android.content.Context

import com.zentano.shuhe.data.db.ReaderAckEntity
import com.zentano.shuhe.data.db.ReaderOutboxEntity
import com.zentano.shuhe.data.db.ReaderSyncDao

import java.util.UUID

import kotlin.jvm.internal.Ref

import org.json.JSONObject

internal suspend fun prepareLegacyCapture(
    context: Context,
    target: ReaderTarget,
    dao: ReaderSyncDao,
    row: ReaderOutboxEntity,
    key: String,
    ack: ReaderAckEntity,
    snapshot: Ref.ObjectRef<String>,
): ReaderOutboxEntity? {
    if (ReaderTargets.current(context) != target) return null
    val current = dao.pendingById(row.id) ?: return null
    if (current.revision != row.revision || current.payload != row.payload || current.partitionKey != key) {
        return null
    }
    dao.putAck(ack.copy(payload = snapshot.element))
    val upgraded = ReaderWire.preserveCaptureContext(row.payload, snapshot.element)
    if (upgraded == row.payload) return row
    // For example, revision 4 becomes 5, which is also written as client_revision beside a fresh
    // random mutation_uid.
    val nextRevision = row.revision + 1L
    val upgradedRow = row.copy(
        payload = JSONObject(upgraded)
            .put("client_revision", nextRevision)
            .put("mutation_uid", UUID.randomUUID().toString())
            .toString(),
        revision = nextRevision,
    )
    dao.putOutbox(upgradedRow)
    return upgradedRow
}
