/*
 * Accepts the cloud side of a highlight conflict by checking the queued row against the caller's
 * expected revision and server version, applying the server's current record to the local
 * highlight, and then acknowledging it. Any failed check returns false before applyCloudRecord
 * runs.
 */
package com.zentano.shuhe.sync

import android.content.Context

import com.zentano.shuhe.data.db.ReaderSyncDao
import com.zentano.shuhe.data.db.ShuheDatabase

import org.json.JSONObject

internal suspend fun adoptCloudRecord(
    dao: ReaderSyncDao,
    id: Long,
    key: String,
    expectedRevision: Long,
    expectedServerVersion: Long,
    database: ShuheDatabase,
    now: Long,
    context: Context,
    target: ReaderTarget,
): Boolean {
    val row = dao.pendingById(id) ?: return false
    if (row.partitionKey != key || row.kind != "highlight" || row.revision != expectedRevision)
        return false
    val conflictText = row.conflictJson ?: return false
    val envelope = runCatching { JSONObject(conflictText) }.getOrNull() ?: return false
    // When no integer is read from server_version it becomes -1, so it matches only a caller that
    // expects -1.
    val serverVersion = ReaderWire.integer(envelope.opt("server_version")) ?: -1L
    if (serverVersion != expectedServerVersion) return false
    val current = envelope.optJSONObject("current") ?: return false
    // The row's uid is also tried with its hyphens stripped, e.g. a-b-c is also looked up as abc.
    val highlight = database.highlightDao().findByUidAliases(
        row.entityUid,
        row.entityUid.replace("-", ""),
    ) ?: return false
    // The highlight's book must still carry the file hash the row was queued for.
    if (database.bookDao().findById(highlight.bookId)?.contentHash != row.fileSha256) return false
    if (!ReaderSyncEngine.applyCloudRecord(database, highlight, current, now)) return false
    ReaderSyncEngine.ackCloud(
        context,
        target,
        database,
        dao,
        key,
        row,
        current,
        serverVersion,
        now,
    )
    return true
}
