/*
 * Resolves a conflicted outbox row by applying the incoming highlight values locally and rewriting
 * the pending row with the merged payload. Every guard failure returns false before anything is
 * written; true means the rewritten row was stored.
 */
package com.zentano.shuhe.sync

import android.content.Context
import com.zentano.shuhe.data.db.ReaderOutboxEntity
import com.zentano.shuhe.data.db.ReaderSyncDao
import com.zentano.shuhe.data.db.ShuheDatabase
import org.json.JSONObject

internal suspend fun ReaderSyncEngine.autoResolveConflict(
    context: Context,
    target: ReaderTarget,
    dao: ReaderSyncDao,
    row: ReaderOutboxEntity,
    key: String,
    sent: JSONObject,
    db: ShuheDatabase,
    compact: String,
    next: JSONObject,
    now: Long,
    cloud: JSONObject,
    revision: Long,
): Boolean {
    if (ReaderTargets.current(context) != target) return false
    val entity = dao.pendingById(row.id) ?: return false
    // Proceed only while the stored row still matches what was sent and is unblocked or blocked as
    // "conflict"; any other blocked code must not be cleared here.
    if (
        entity.revision != row.revision ||
        entity.payload != row.payload ||
        entity.partitionKey != key ||
        (entity.blockedCode != null && entity.blockedCode != "conflict")
    ) {
        return false
    }
    // A null merge result aborts the resolution before any write.
    val semantic = ReaderSyncEngine.withCloudWireNumber(next, cloud) ?: return false
    // Non-delete operations overwrite the local highlight, with each field falling back to its
    // local value when it is absent from next. A missing or soft-deleted highlight aborts.
    if (sent.optString("operation") != "delete") {
        val local = db.highlightDao().findByUidAliases(row.entityUid, compact) ?: return false
        if (local.deletedAt != null) return false
        db.highlightDao().updateFromDavV2(
            local.id,
            next.optInt("spine", local.spineIndex),
            next.optInt("start", local.startOffset),
            next.optInt("end", local.endOffset),
            next.optString("color", local.color),
            next.optString("style", local.style),
            next.optString("text", local.text),
            if (next.has("annotation") && !next.isNull("annotation")) next.optString("annotation") else null,
            if (next.has("chapter_title") && !next.isNull("chapter_title")) next.optString("chapter_title") else null,
            null,
            now,
        )
    }
    val body = ReaderNumbers.applyWireNumber(db, key, row.entityUid, semantic).toString()
    // Counts how many times this row has been auto-merged.
    val merges = entity.autoMerges + 1
    val local = db.highlightDao().findByUidAliases(row.entityUid, compact)
    // Rebase the pending outbox row onto the merged payload.
    val merged = entity.copy(
        revision = revision,
        payload = body,
        updatedAt = now,
        retryAt = 0L,
        blockedCode = null,
        blockedReason = null,
        autoMerges = merges,
        localSnapshot = local?.let { ReaderHighlightState.snapshot(it, row.fileSha256).toString() },
    )
    dao.putOutbox(merged)
    // The row is already stored, so a target switch now throws TargetChanged instead of returning
    // false.
    if (ReaderTargets.current(context) != target) throw ReaderSyncEngine.TargetChanged()
    return true
}
