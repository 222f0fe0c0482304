/*
 * Stamps the writer's device id into a pending outbox row's payload and stores it, then puts the
 * stamped row back in the shared reference so the caller keeps using that copy.
 */
package com.zentano.shuhe.sync

import android.content.Context

import com.zentano.shuhe.data.db.ReaderOutboxEntity
import com.zentano.shuhe.data.db.ReaderSyncDao

import kotlin.jvm.internal.Ref

import org.json.JSONObject

internal suspend fun drainDeviceUidStamp(
    dao: ReaderSyncDao,
    row: Ref.ObjectRef<ReaderOutboxEntity>,
    payload: JSONObject,
    writer: String,
    context: Context,
    target: ReaderTarget
) {
    // A changed target aborts the drain by throwing, while a row that is gone is only skipped.
    if (!drainStillCurrent(context, target)) throw ReaderSyncEngine.TargetChanged()
    val entity = dao.pendingById(row.element.id) ?: return
    // A row edited since the snapshot keeps its stored payload unstamped.
    if (entity.revision == row.element.revision && entity.payload == row.element.payload) {
        val stamped = payload.put("_device_uid", writer).toString()
        row.element = entity.copy(payload = stamped)
        dao.putOutbox(row.element)
    }
}
