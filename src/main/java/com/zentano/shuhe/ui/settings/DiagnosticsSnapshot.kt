package com.zentano.shuhe.ui.settings

import com.zentano.shuhe.data.db.ShuheDatabase
import com.zentano.shuhe.sync.SyncDiagnostics

import org.json.JSONObject

internal suspend fun SyncActivity.diagnosticsSnapshot(busy: Boolean, reader: Boolean): Pair<String, List<JSONObject>>? {
    // While busy no snapshot is taken; the result is null, as when no scope exists.
    if (busy) return null
    val scope = SyncDiagnostics.scope(this, reader) ?: return null
    // Reader and DAV metrics are kept under separate phases.
    val phase = if (reader) "metrics-reader" else "metrics-dav"
    // Records are stored oldest-last; payloads that fail to parse are skipped.
    val records = ShuheDatabase.get(this).syncPullReceiptDao().records(phase, scope)
        .asReversed()
        .mapNotNull { row -> runCatching { JSONObject(row.payload) }.getOrNull() }
    return scope to records
}
